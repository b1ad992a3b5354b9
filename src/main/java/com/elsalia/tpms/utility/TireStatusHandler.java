/*
 * Shows live readings from tire sensors in a list of tire views and announces by voice when every
 * assigned tire is normal. Each sensor message passed to dispatchMessage updates the one view
 * whose tag serial matches, judges its state, and stores the receive time and the result in that
 * view's TireElementDO tag. A daemon Timer, started by the constructor, reads those tags every 30
 * seconds on its own thread, greys out sensors that have been silent for over 10 minutes and
 * speaks the all-correct message, posting UI work back through the activity. The shared flag
 * GlobalParams.sAllCorrectBlocked stops the message from repeating and is set whenever a sensor
 * goes silent. stopStatusTimer ends both the timer and any pending icon resets.
 */
package com.elsalia.tpms.utility;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.MainActivity;
import tpms.sensor.signal.data.CarSignalSource.CarSignalData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class TireStatusHandler extends Handler {
    /**
     * A daemon timer does not keep the process alive; it is set to null once stopped.
     */
    private Timer timer = new Timer(true);
    private ArrayList<View> tireViews;
    private WebServiceDO.CarElementDO carInfo;
    private MainActivity activity = null;
    /**
     * Optional second set of views, indexed in parallel with tireViews; may be null.
     */
    private ArrayList<TextView> textViews;
    /**
     * Runs the 500 ms icon reset; it is created in the constructor, so it posts to the
     * constructing thread's Looper.
     */
    private Handler handler;

    public TireStatusHandler(MainActivity act, ArrayList<View> views, ArrayList<TextView> txtViews, WebServiceDO.CarElementDO car) {
        tireViews = views;
        carInfo = car;
        activity = act;
        textViews = txtViews;
        handler = new Handler();
        // The first status check runs at once, before any message arrives.
        scheduleStatusCheck();
    }

    @Override
    public void dispatchMessage(Message msg) {
        super.dispatchMessage(msg);
        if (msg.what != 1 || msg.obj == null) {
            return;
        }
        boolean lightAlarmState = false;
        if (msg.arg1 == 1) {
            lightAlarmState = true;
        }

        CarSignalData signalData = (CarSignalData) msg.obj;

        for (int index = 0; index < tireViews.size(); index++) {
            View tireView = tireViews.get(index);

            WebServiceDO.TireElementDO tag = (WebServiceDO.TireElementDO) tireViews.get(index).getTag();
            // Matching ignores case and skips untagged views, and only the first match is updated
            // because the loop returns after it.
            if (tag == null || !tag.SerialNumber.equalsIgnoreCase(signalData.serialNumber)) {
                continue;
            }

            TextView tvWheelPressure = (TextView) tireView.findViewById(R.id.tvWheelPressure);
            TextView tvWheelTemp = (TextView) tireView.findViewById(R.id.tvWheelTemp);
            TextView tvRssi = (TextView) tireView.findViewById(R.id.tvRssi);
            TextView tvInit = (TextView) tireView.findViewById(R.id.tvInit);
            ImageView connectImage = (ImageView) tireView.findViewById(R.id.ivConnectStatus);
            ImageView leakImage = (ImageView) tireView.findViewById(R.id.ivDecompressionStatus);
            ImageView pressureImage = (ImageView) tireView.findViewById(R.id.ivPressureStatus);
            ImageView temperatureImage = (ImageView) tireView.findViewById(R.id.ivTempureStataus);
            ImageView batteryImage = (ImageView) tireView.findViewById(R.id.ivBatteryStatus);
            TextView tvNo = (TextView) tireView.findViewById(R.id.tvNo);

            tvWheelPressure.setText(UnitFormatter.formatPressure(carInfo, signalData.pressure));
            tvWheelTemp.setText(UnitFormatter.formatTemperature(carInfo, signalData.temperature));
            // The raw temperature is kept on the view because its text holds the unit-converted
            // value.
            tvWheelTemp.setTag(signalData.temperature);

            // RSSI is shown only while MainActivity.isActive is true.
            if (MainActivity.isActive) {
                tvRssi.setText(String.valueOf(signalData.rssi));
            } else {
                tvRssi.setText("");
            }

            tvInit.setText(UnitFormatter.getPressureUnitLabel(carInfo));

            boolean isNormal = true;

            if (signalData.decompressing) {
                // A leaking tire makes the status abnormal.
                isNormal = !signalData.decompressing;
                leakImage.setImageResource(R.drawable.status_decompression_error);
            } else {
                leakImage.setImageResource(R.drawable.status_decompression_normal);
            }

            // The boolean passed to TireAlertUtils depends on car type and location. For type 2.0
            // it is true at location 1 and false at location 2, and other locations are not
            // checked. For 3.2 it is true only at location 1, and for 3.1, 4.0, 6.1 and 6.2 it is
            // true at locations 1 and 2. Any other car type skips the pressure and temperature
            // checks, leaving only leak and battery to decide isNormal.
            if (carInfo.CarType == 2.0) {
                if (tag.Location == 1) {
                    // The non-short-circuit & calls both update methods even after one has failed,
                    // so both icons are refreshed.
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, true, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, true, signalData, temperatureImage, tvWheelTemp);
                }
                if (tag.Location == 2) {
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, false, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, false, signalData, temperatureImage, tvWheelTemp);
                }
            } else if (carInfo.CarType == 3.2) {
                if (tag.Location == 1) {
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, true, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, true, signalData, temperatureImage, tvWheelTemp);
                } else {
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, false, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, false, signalData, temperatureImage, tvWheelTemp);
                }
            } else if (carInfo.CarType == 3.1 || carInfo.CarType == 4.0 || carInfo.CarType == 6.1 || carInfo.CarType == 6.2) {
                if (tag.Location == 1 || tag.Location == 2) {
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, true, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, true, signalData, temperatureImage, tvWheelTemp);
                } else {
                    isNormal = isNormal & TireAlertUtils.updatePressureView(carInfo, false, signalData, pressureImage, tvWheelPressure)
                            & TireAlertUtils.updateTemperatureView(carInfo, false, signalData, temperatureImage, tvWheelTemp);
                }
            }

            if (signalData.lowBattery) {
                // A low battery makes the status abnormal; the other branch leaves it unchanged.
                isNormal = isNormal & false;
                batteryImage.setImageResource(R.drawable.status_battery_error);
            } else {
                isNormal = isNormal & true;
                batteryImage.setImageResource(R.drawable.status_battery_normal);
            }

            // The number badge turns red when any check failed. mutate() gives the view its own
            // drawable state, so the tint does not spread to other views that share the same
            // background drawable.
            if (isNormal) {
                tvNo.getBackground().clearColorFilter();
                if (textViews != null) {
                    // textViews needs at least as many entries as tireViews, since it is read at
                    // the same index.
                    textViews.get(index).getBackground().clearColorFilter();
                }
            } else {
                tvNo.getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                if (textViews != null) {
                    textViews.get(index).getBackground().mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                }
            }

            // No data for 10 minutes counts as disconnected
            if (signalData.receivedTime > 0L && System.currentTimeMillis() > signalData.receivedTime + 600000L) {
                connectImage.setImageResource(R.drawable.status_connect_error);
                tvWheelPressure.setTextColor(Color.GRAY);
                tvWheelTemp.setTextColor(Color.GRAY);
                tvRssi.setTextColor(Color.GRAY);
                GlobalParams.sAllCorrectBlocked = true;
            } else {
                tvRssi.setTextColor(Color.WHITE);
                // With arg1 1 the connect icon goes straight to normal; otherwise it shows the
                // receive icon and resets to normal after 500 ms.
                if (lightAlarmState) {
                    connectImage.setImageResource(R.drawable.status_connect_normal);
                } else {
                    connectImage.setImageResource(R.drawable.status_connect_receive);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            connectImage.setImageResource(R.drawable.status_connect_normal);
                        }
                    };
                    handler.postDelayed(runnable, 500);
                }
            }

            tireView.invalidate();
            if (textViews != null) {
                textViews.get(index).invalidate();
            }
            // The periodic check reads only these two fields, never the readings themselves.
            tag.TimeInMillion = signalData.receivedTime;
            tag.IsStatusNormal = isNormal;
            return;
        }
    }

    /**
     * Runs first at once and then every 30 seconds.
     */
    private void scheduleStatusCheck() {
        StatusCheckTask task = new StatusCheckTask();
        long delay = 0L;
        long period = 30000L;
        timer.schedule(task, delay, period);
    }

    /**
     * Removes pending icon resets and ends the timer, and the null check makes a second call do
     * nothing. The timer task also calls it from its own thread.
     */
    public void stopStatusTimer() {
        handler.removeCallbacksAndMessages(null);
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private class StatusCheckTask extends TimerTask {
        @Override
        public void run() {
            // With no activity or no views there is nothing to check, so the task stops its own
            // timer.
            if (activity == null || tireViews == null || tireViews.size() <= 0) {
                stopStatusTimer();
            } else {
                int normalCount = 0;
                int totalCount = 0;

                for (Iterator<View> iterator = tireViews.iterator(); iterator.hasNext(); ) {
                    final View tireView = iterator.next();
                    final WebServiceDO.TireElementDO tag = (WebServiceDO.TireElementDO) tireView.getTag();
                    if (tag != null) {
                        // Uses the same 10-minute rule as dispatchMessage, but based on the stored
                        // receive time. The view changes are posted to the UI thread because this
                        // code runs on the timer thread.
                        if (tag.TimeInMillion > 0L && System.currentTimeMillis() > tag.TimeInMillion + 600000L) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ImageView connectImage = (ImageView) tireView.findViewById(R.id.ivConnectStatus);
                                    TextView tvWheelPressure = (TextView) tireView.findViewById(R.id.tvWheelPressure);
                                    TextView tvWheelTemp = (TextView) tireView.findViewById(R.id.tvWheelTemp);
                                    TextView tvRssi = (TextView) tireView.findViewById(R.id.tvRssi);

                                    connectImage.setImageResource(R.drawable.status_connect_error);
                                    tvWheelPressure.setTextColor(Color.GRAY);
                                    tvWheelTemp.setTextColor(Color.GRAY);
                                    tvRssi.setTextColor(Color.GRAY);
                                    tireView.invalidate();
                                }
                            });
                            // As in dispatchMessage, a silent sensor blocks the announcement.
                            GlobalParams.sAllCorrectBlocked = true;
                        }

                        // Only tagged views are counted, and a tag counts as normal only if its
                        // last reading was normal and its serial is not empty.
                        if (tag.IsStatusNormal && !tag.SerialNumber.equals("")) {
                            normalCount++;
                        }
                        totalCount++;
                    }
                }

                // Speaks when every tagged tire is normal, for example 4 normal out of 4; 3 out of
                // 4 says nothing. Setting the flag stops it repeating every 30 seconds, and
                // nothing in this class clears it.
                if (normalCount >= totalCount && !GlobalParams.sAllCorrectBlocked && totalCount > 0 && normalCount > 0) {
                    activity.speak(activity.getString(R.string.all_tire_correct));
                    GlobalParams.sAllCorrectBlocked = true;
                }
            }
        }

        private StatusCheckTask() {
        }
    }
}
