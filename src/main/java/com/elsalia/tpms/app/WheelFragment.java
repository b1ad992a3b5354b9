/*
 * Shows one car's tire status on a layout of 38 wheel TextViews, split into a left and a right
 * list of 19 views each, with two detail panels (icl1 for the left side, icl2 for the right) that
 * each show one tire at a time. setupViews builds the lists and panels and starts two 5-second
 * rotate timers. bindTires, called from loadData, links each wheel view to the TireElementDO whose
 * Location equals the view's number, sets its background from the alert state saved in
 * PreferenceStore, wires click handlers and starts a 30-second stale check. messageHandler, handed
 * to MainActivity, stamps a wheel as freshly heard when data for its serial number arrives. The
 * timer tasks run off the UI thread and post view changes through runOnUiThread; stopUpdates (from
 * hasData) and onDestroyView cancel all three timers.
 */
package com.elsalia.tpms.app;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireAlertUtils;
import com.elsalia.tpms.utility.UnitFormatter;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;
import tpms.sensor.signal.data.CarSignalSource.CarSignalData;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WheelFragment extends BaseFragment {

    /**
     * Filled from the selected car's DeviceId in both loadData and setupViews, and shown as the
     * activity title.
     */
    private String deviceId = "";
    /**
     * Each wheel view carries three keyed tags: WheelOrder (its original number text),
     * resourceDrawable (its original background) and WheelTireData (a WheelTag). setupViews
     * replaces both lists with new ones each time a view is built, and the list order is the order
     * the rotate tasks cycle through.
     */
    private ArrayList<TextView> leftWheelViews = new ArrayList<>();
    private ArrayList<TextView> rightWheelViews = new ArrayList<>();
    /**
     * Index 0 is the left detail panel and index 1 the right one. The field stays null until
     * setupViews runs, which StaleCheckTask and bindTires depend on.
     */
    private ArrayList<View> selectorViews;
    /**
     * Created lazily in bindTires only while null, so repeated binds don't stack several stale
     * checks.
     */
    private Timer staleTimer = null;
    /**
     * Daemon timers, made and scheduled in setupViews. All three timers are cancelled and set to
     * null in hasData and onDestroyView.
     */
    private Timer leftRotateTimer;
    private Timer rightRotateTimer;
    /**
     * Period of both rotate timers in milliseconds, so each panel moves to its next tire every 5
     * seconds.
     */
    static final int Interval = 5000;

    // message.what == 1 carries newly received sensor data
    private Handler messageHandler = new Handler() {
        // Acts only on what == 1 with a non-null CarSignalData. It searches the left views, then
        // the right ones, for a tire whose serial number matches ignoring case, and returns after
        // the first match, so only one view is updated per message. The match's TimeInMillion is
        // set to now, which restarts the 10-minute window StaleCheckTask checks. The background
        // comes from the alert flag saved in PreferenceStore, not from the received object, and
        // falls back to the view's saved original drawable.
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            PreferenceStore store = PreferenceStore.getInstance(WheelFragment.this.getAppContext());
            if (message.what == 1) {
                Object obj = message.obj;
                if (obj != null) {
                    CarSignalData received = (CarSignalData) obj;
                    for (TextView wheelView : leftWheelViews) {
                        WheelTag wheelTag = (WheelTag) wheelView.getTag(R.id.WheelTireData);
                        if (wheelTag != null && wheelTag.tireData.SerialNumber.equalsIgnoreCase(received.serialNumber)) {
                            wheelTag.tireData.TimeInMillion = System.currentTimeMillis();
                            CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                            if (signalData != null && signalData.alert) {
                                wheelView.setBackgroundResource(R.drawable.bk_wheel_alert);
                            } else {
                                wheelView.setBackground((Drawable) wheelView.getTag(R.id.resourceDrawable));
                            }
                            wheelView.invalidate();
                            return;
                        }
                    }
                    for (TextView wheelView : rightWheelViews) {
                        WheelTag wheelTag = (WheelTag) wheelView.getTag(R.id.WheelTireData);
                        if (wheelTag != null && wheelTag.tireData.SerialNumber.equalsIgnoreCase(received.serialNumber)) {
                            wheelTag.tireData.TimeInMillion = System.currentTimeMillis();
                            CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                            if (signalData != null && signalData.alert) {
                                wheelView.setBackgroundResource(R.drawable.bk_wheel_alert);
                            } else {
                                wheelView.setBackground((Drawable) wheelView.getTag(R.id.resourceDrawable));
                            }
                            wheelView.invalidate();
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * The fragment reads its car from MainActivity.getSelectedCar in loadData and setupViews.
     */
    public static WheelFragment newInstance(WebServiceDO.CarElementDO car) {
        WheelFragment fragment = new WheelFragment();

        return fragment;
    }

    public WheelFragment() {
        // Required empty public constructor
    }

    /**
     * bindTires iterates selectorViews and the wheel lists, so setupViews must already have run
     * for this view or selectorViews.size() throws.
     */
    @Override
    protected void loadData() {

        final WebServiceDO.CarElementDO carElement = ((MainActivity) this.getHostActivity()).getSelectedCar();

        bindTires();
        ((MainActivity) this.getHostActivity()).setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment settingFragment = SettingFragment.newInstance(carElement);
                replaceFragment(settingFragment);
            }
        });

        // The title, data handler and settings listener are also set in setupViews with the same
        // car, so the two paths leave the host in the same state.
        this.deviceId = carElement.DeviceId;
        ((MainActivity) this.getHostActivity()).setTitle(this.deviceId);
        ((MainActivity) this.getHostActivity()).setDataHandler(messageHandler);
        ((MainActivity) this.getHostActivity()).showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");

    }

    /**
     * Stops all three timers on every call and always answers false.
     */
    @Override
    protected boolean hasData() {
        stopUpdates();
        return false;
    }

    public void stopUpdates() {
        // Stops all three timers. onDestroyView repeats the same
        // shutdown, and the null checks let either one run after the other.
        if (staleTimer != null) {
            staleTimer.cancel();
            staleTimer.purge();
            staleTimer = null;
        }

        if (leftRotateTimer != null) {
            leftRotateTimer.cancel();
            leftRotateTimer.purge();
            leftRotateTimer = null;
        }
        if (rightRotateTimer != null) {
            rightRotateTimer.cancel();
            rightRotateTimer.purge();
            rightRotateTimer = null;
        }
    }

    /**
     * After the timers are set to null, the next bindTires sees staleTimer as null and starts a
     * fresh stale check for the new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (staleTimer != null) {
            staleTimer.cancel();
            staleTimer.purge();
            staleTimer = null;
        }
        if (leftRotateTimer != null) {
            leftRotateTimer.cancel();
            leftRotateTimer.purge();
            leftRotateTimer = null;
        }
        if (rightRotateTimer != null) {
            rightRotateTimer.cancel();
            rightRotateTimer.purge();
            rightRotateTimer = null;
        }
    }

    /**
     * Binds the current car's TireList to the panels and wheel views, then starts the stale timer.
     * In the first loop, panel i gets a plain (unkeyed) WheelTag for the tire with Location i + 1,
     * so the left panel starts on location 1 and the right on location 2. If two tires share a
     * location, the later one in TireList wins.
     */
    private void bindTires() {
        WebServiceDO.CarElementDO carElement = ((MainActivity) this.getHostActivity()).getSelectedCar();
        PreferenceStore store = PreferenceStore.getInstance(this.getAppContext());

        // 左右輪的選擇區域
        for (int i = 0; i < selectorViews.size(); i++) {
            for (TireElementDO tire : carElement.TireList) {
                if (i == tire.Location - 1) {
                    WheelTag wheelTag = new WheelTag();
                    wheelTag.tireData = tire;
                    selectorViews.get(i).setTag(wheelTag);
                }
            }
            resetStatusViews(selectorViews.get(i));
        }

        // 左輪
        for (final TextView leftWheel : leftWheelViews) {
            // The number text is saved only once, because the text itself may later be replaced
            // with "?". A view first showing "7" keeps WheelOrder "7" and can show "7" again once
            // a tire is bound.
            if (leftWheel.getTag(R.id.WheelOrder) == null) {
                leftWheel.setTag(R.id.WheelOrder, leftWheel.getText().toString());
            }
            // The original background is saved once so that an alert background can later be
            // reverted to it.
            if ((Drawable) leftWheel.getTag(R.id.resourceDrawable) == null) {
                leftWheel.setTag(R.id.resourceDrawable, leftWheel.getBackground());
            }
            // Resetting to the original first keeps an earlier alert background from sticking when
            // the store has no data for this tire.
            leftWheel.setBackground((Drawable) leftWheel.getTag(R.id.resourceDrawable));
            boolean hasTire = false;
            for (TireElementDO tire : carElement.TireList) {
                // WheelOrder must parse as an integer or parseInt throws. A view tagged "12" binds
                // to the tire with Location 12, and the break stops at the first such tire.
                if (Integer.parseInt(String.valueOf(leftWheel.getTag(R.id.WheelOrder))) == tire.Location) {
                    // An existing tag is kept, so on a later bind the view keeps the tire object
                    // it was first given.
                    if ((WheelTag) leftWheel.getTag(R.id.WheelTireData) == null) {
                        WheelTag wheelTag = new WheelTag();
                        wheelTag.tireData = tire;
                        leftWheel.setTag(R.id.WheelTireData, wheelTag);
                    }
                    CarSignalData signalData = store.getObject(((WheelTag) leftWheel.getTag(R.id.WheelTireData)).tireData.SerialNumber);
                    // With no saved signal for the serial number, the view keeps the original
                    // background set just above.
                    if (signalData != null) {
                        if (signalData.alert) {
                            leftWheel.setBackgroundResource(R.drawable.bk_wheel_alert);
                        } else {
                            Drawable d = (Drawable) leftWheel.getTag(R.id.resourceDrawable);
                            if (d != null) {
                                leftWheel.setBackground(d);
                            }
                        }
                    }
                    hasTire = true;
                    break;
                }
            }
            // A view whose number matches no tire loses any old binding and shows "?", and
            // StaleCheckTask and the rotate tasks then skip it.
            if (!hasTire) {
                leftWheel.setTag(R.id.WheelTireData, null);
            }
            if (leftWheel.getTag(R.id.WheelTireData) == null) {
                leftWheel.setText("?");
            } else {
                leftWheel.setText(String.valueOf(leftWheel.getTag(R.id.WheelOrder)));
            }

            // 設定輪胎監聽事件
            leftWheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tapped left wheel becomes the left panel's plain tag and is shown there at
                    // once if stored data exists. An unbound wheel and a wheel with nothing stored
                    // both give the same not_receive_data toast.
                    if (v.getTag(R.id.WheelTireData) != null) {
                        selectorViews.get(0).setTag(v.getTag(R.id.WheelTireData));
                    }
                    WheelTag wheelTag = (WheelTag) leftWheel.getTag(R.id.WheelTireData);
                    if (wheelTag != null) {

                        CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                        if (signalData != null) {
                            updateTireView(selectorViews.get(0), leftWheel, carElement, wheelTag.tireData, signalData);
                            selectorViews.get(0).invalidate();
                        } else {
                            Toast.makeText(WheelFragment.this.getAppContext(), R.string.not_receive_data, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(WheelFragment.this.getAppContext(), R.string.not_receive_data, Toast.LENGTH_SHORT).show();
                    }


                }
            });


        }

        // 右輪
        for (final TextView rightWheel : rightWheelViews) {
            if (rightWheel.getTag(R.id.WheelOrder) == null) {
                rightWheel.setTag(R.id.WheelOrder, rightWheel.getText().toString());
            }
            if ((Drawable) rightWheel.getTag(R.id.resourceDrawable) == null) {
                rightWheel.setTag(R.id.resourceDrawable, rightWheel.getBackground());
            }
            rightWheel.setBackground((Drawable) rightWheel.getTag(R.id.resourceDrawable));
            boolean hasTire = false;
            for (TireElementDO tire : carElement.TireList) {
                if (Integer.parseInt(String.valueOf(rightWheel.getTag(R.id.WheelOrder))) == tire.Location) {
                    if ((WheelTag) rightWheel.getTag(R.id.WheelTireData) == null) {
                        WheelTag wheelTag = new WheelTag();
                        wheelTag.tireData = tire;
                        rightWheel.setTag(R.id.WheelTireData, wheelTag);
                    }
                    // The tag is non-null here, since the block above sets it whenever it was
                    // missing.
                    WheelTag wheelTag = (WheelTag) rightWheel.getTag(R.id.WheelTireData);
                    CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                    if (wheelTag != null && signalData != null) {
                        if (signalData.alert) {
                            rightWheel.setBackgroundResource(R.drawable.bk_wheel_alert);
                        } else {
                            Drawable d = (Drawable) rightWheel.getTag(R.id.resourceDrawable);
                            if (d != null) {
                                rightWheel.setBackground(d);
                            }
                        }
                    }
                    hasTire = true;
                    break;
                }
            }
            if (!hasTire) {
                rightWheel.setTag(R.id.WheelTireData, null);
            }
            if (rightWheel.getTag(R.id.WheelTireData) == null) {
                rightWheel.setText("?");
            } else {
                rightWheel.setText(String.valueOf(rightWheel.getTag(R.id.WheelOrder)));
            }

            if (rightWheel.getTag(R.id.WheelTireData) == null) {
                rightWheel.setText("?");
            } else {
                rightWheel.setText(String.valueOf(rightWheel.getTag(R.id.WheelOrder)));
            }

            // 設定輪胎監聽事件
            rightWheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the left click handler, but drives the right panel at index 1.
                    if (v.getTag(R.id.WheelTireData) != null) {
                        selectorViews.get(1).setTag(v.getTag(R.id.WheelTireData));
                    }
                    WheelTag wheelTag = (WheelTag) rightWheel.getTag(R.id.WheelTireData);
                    if (wheelTag != null) {
                        CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                        if (signalData != null) {
                            updateTireView(selectorViews.get(1), rightWheel, carElement, wheelTag.tireData, signalData);
                            selectorViews.get(1).invalidate();
                        } else {
                            Toast.makeText(WheelFragment.this.getAppContext(), R.string.not_receive_data, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(WheelFragment.this.getAppContext(), R.string.not_receive_data, Toast.LENGTH_SHORT).show();
                    }


                }
            });

        }

        // A daemon timer, so it does not keep the process alive. The first check runs immediately,
        // then every 30000 ms (30 s).
        if (staleTimer == null) {
            staleTimer = new Timer(true);
            staleTimer.schedule(new StaleCheckTask(), 0, 30000);
        }
    }

    /**
     * Runs on the timer thread and turns a bound wheel to the alert background once its tire
     * hasn't been heard from for more than 600000 ms (10 minutes). TimeInMillion > 0 skips tires
     * with no recorded time, so a tire never heard from stays as it is. With checks every 30 s, a
     * tire last heard at time t turns red at the first tick after t + 600000, at most about 10.5
     * minutes later. The getViewOrNull check avoids posting work once the fragment's view is gone,
     * and messageHandler restores the background when new data arrives.
     */
    class StaleCheckTask extends TimerTask {

        @Override
        public void run() {
            if (selectorViews != null && selectorViews.size() > 0) {
                for (final TextView wheelView : leftWheelViews) {

                    WheelTag wheel = (WheelTag) wheelView.getTag(R.id.WheelTireData);
                    if (wheel == null) continue;
                    TireElementDO tire = wheel.tireData;
                    if (tire != null &&
                            tire.TimeInMillion > 0 &&
                            System.currentTimeMillis() > tire.TimeInMillion + 600000 &&
                            WheelFragment.this.getViewOrNull() != null) {
                        WheelFragment.this.getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wheelView.setBackgroundResource(R.drawable.bk_wheel_alert);
                                wheelView.invalidate();
                            }
                        });
                    }
                }

                for (final TextView view : rightWheelViews) {
                    WheelTag wheel = (WheelTag) view.getTag(R.id.WheelTireData);
                    if (wheel == null) continue;
                    TireElementDO tire = wheel.tireData;

                    if (tire != null &&
                            tire.TimeInMillion > 0 &&
                            System.currentTimeMillis() > tire.TimeInMillion + 600000 &&
                            WheelFragment.this.getViewOrNull() != null) {
                        WheelFragment.this.getHostActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.setBackgroundResource(R.drawable.bk_wheel_alert);
                                view.invalidate();
                            }
                        });
                    }
                }
            } else {
                // Without panels there is nothing to check, so the task stops its own timer.
                staleTimer.cancel();
            }
        }
    }

    /**
     * Every Interval ms, splits the bound left views that have saved data into alert and normal
     * lists, and views with no saved data are left out. If any alert exists, only alerts are
     * cycled; otherwise normal tires are. The next view is the one after the last shown, wrapping
     * with modulo. With alerts [A, B, C] and B last shown (index 1), (1 + 1) % 3 = 2 picks C, then
     * (2 + 1) % 3 = 0 picks A. A last view no longer in the list restarts at index 0.
     */
    class LeftRotateTask extends TimerTask {

        @Override
        public void run() {
            PreferenceStore store = PreferenceStore.getInstance(WheelFragment.this.getAppContext());
            List<TextView> list = new ArrayList<>();
            List<TextView> listNormal = new ArrayList<>();
            for (int i = 0; i < WheelFragment.this.leftWheelViews.size(); i++) {
                WheelTag wheelTag = (WheelTag) WheelFragment.this.leftWheelViews.get(i).getTag(R.id.WheelTireData);
                if (wheelTag != null) {
                    CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                    if (signalData != null) {
                        if (signalData.alert) {
                            list.add(WheelFragment.this.leftWheelViews.get(i));
                        } else {
                            listNormal.add(WheelFragment.this.leftWheelViews.get(i));
                        }
                    }
                }
            }
            if (list.size() == 0) {
                if (listNormal.size() == 0) {
                    // With no saved data for any left tire the panel is not touched and keeps
                    // whatever it showed before.
                    return;
                }
                int index = listNormal.indexOf(leftNormalTire);
                if (index >= 0) {
                    leftNormalTire = listNormal.get((index + 1) % listNormal.size());
                } else {
                    leftNormalTire = listNormal.get(0);
                }
                refreshTire(selectorViews.get(0), leftNormalTire);
            } else {
                int index = list.indexOf(leftAlertTire);
                if (index >= 0) {
                    leftAlertTire = list.get((index + 1) % list.size());
                } else {
                    leftAlertTire = list.get(0);
                }
                refreshTire(selectorViews.get(0), leftAlertTire);
            }

        }
    }

    /**
     * Same cycle for the right views, driving the right panel and keeping its own last-shown
     * views, so the two sides advance independently.
     */
    class RightRotateTask extends TimerTask {

        @Override
        public void run() {
            PreferenceStore store = PreferenceStore.getInstance(WheelFragment.this.getAppContext());
            List<TextView> list = new ArrayList<>();
            List<TextView> listNormal = new ArrayList<>();
            for (int i = 0; i < WheelFragment.this.rightWheelViews.size(); i++) {
                WheelTag wheelTag = (WheelTag) WheelFragment.this.rightWheelViews.get(i).getTag(R.id.WheelTireData);
                if (wheelTag != null) {
                    CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
                    if (signalData != null) {
                        if (signalData.alert) {
                            list.add(WheelFragment.this.rightWheelViews.get(i));
                        } else {
                            listNormal.add(WheelFragment.this.rightWheelViews.get(i));
                        }
                    }
                }
            }
            if (list.size() == 0) {
                if (listNormal.size() == 0) {
                    return;
                }
                int index = listNormal.indexOf(rightNormalTire);
                if (index >= 0) {
                    rightNormalTire = listNormal.get((index + 1) % listNormal.size());
                } else {
                    rightNormalTire = listNormal.get(0);
                }
                refreshTire(selectorViews.get(1), rightNormalTire);
            } else {
                int index = list.indexOf(rightAlertTire);
                if (index >= 0) {
                    rightAlertTire = list.get((index + 1) % list.size());
                } else {
                    rightAlertTire = list.get(0);
                }
                refreshTire(selectorViews.get(1), rightAlertTire);
            }

        }
    }


    /**
     * The last view each rotate task showed, kept apart for the normal and alert cycles. Once
     * alerts clear, the normal cycle resumes after the last normal tire shown, not from the start.
     */
    private TextView leftNormalTire = null;
    private TextView leftAlertTire = null;
    private TextView rightNormalTire = null;
    private TextView rightAlertTire = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with the application context's inflater and no parent view.
        View view = LayoutInflater.from(this.getAppContext()).inflate(R.layout.fragment_wheel_38, null);
        return view;
    }

    @Override
    protected void setupViews(View view) {
        WebServiceDO.CarElementDO carElement = ((MainActivity) this.getHostActivity()).getSelectedCar();

        // A rebuilt view (back from Settings, rotation) gets new wheel lists and new timers:
        // hasData and onDestroyView cancel the old ones and set them to null.
        leftWheelViews = new ArrayList<>();
        rightWheelViews = new ArrayList<>();
        leftRotateTimer = new Timer(true);
        rightRotateTimer = new Timer(true);
        // 左右輪的選擇區域
        selectorViews = new ArrayList<>();
        // The panels must be added in this order, because every other method uses index 0 for the
        // left side and index 1 for the right.
        View v1 = view.findViewById(R.id.icl1);
        selectorViews.add(v1);
        View v2 = view.findViewById(R.id.icl2);
        selectorViews.add(v2);

        // 左右輪
        TextView wheel01 = (TextView) view.findViewById(R.id.tvWheel01);
        TextView wheel02 = (TextView) view.findViewById(R.id.tvWheel02);
        TextView wheel03 = (TextView) view.findViewById(R.id.tvWheel03);
        TextView wheel04 = (TextView) view.findViewById(R.id.tvWheel04);
        TextView wheel05 = (TextView) view.findViewById(R.id.tvWheel05);
        TextView wheel06 = (TextView) view.findViewById(R.id.tvWheel06);
        TextView wheel07 = (TextView) view.findViewById(R.id.tvWheel07);
        TextView wheel08 = (TextView) view.findViewById(R.id.tvWheel08);
        TextView wheel09 = (TextView) view.findViewById(R.id.tvWheel09);
        TextView wheel10 = (TextView) view.findViewById(R.id.tvWheel10);
        TextView wheel11 = (TextView) view.findViewById(R.id.tvWheel11);
        TextView wheel12 = (TextView) view.findViewById(R.id.tvWheel12);
        TextView wheel13 = (TextView) view.findViewById(R.id.tvWheel13);
        TextView wheel14 = (TextView) view.findViewById(R.id.tvWheel14);
        TextView wheel15 = (TextView) view.findViewById(R.id.tvWheel15);
        TextView wheel16 = (TextView) view.findViewById(R.id.tvWheel16);
        TextView wheel17 = (TextView) view.findViewById(R.id.tvWheel17);
        TextView wheel18 = (TextView) view.findViewById(R.id.tvWheel18);
        TextView wheel19 = (TextView) view.findViewById(R.id.tvWheel19);
        TextView wheel20 = (TextView) view.findViewById(R.id.tvWheel20);
        TextView wheel21 = (TextView) view.findViewById(R.id.tvWheel21);
        TextView wheel22 = (TextView) view.findViewById(R.id.tvWheel22);
        TextView wheel23 = (TextView) view.findViewById(R.id.tvWheel23);
        TextView wheel24 = (TextView) view.findViewById(R.id.tvWheel24);
        TextView wheel25 = (TextView) view.findViewById(R.id.tvWheel25);
        TextView wheel26 = (TextView) view.findViewById(R.id.tvWheel26);
        TextView wheel27 = (TextView) view.findViewById(R.id.tvWheel27);
        TextView wheel28 = (TextView) view.findViewById(R.id.tvWheel28);
        TextView wheel29 = (TextView) view.findViewById(R.id.tvWheel29);
        TextView wheel30 = (TextView) view.findViewById(R.id.tvWheel30);
        TextView wheel31 = (TextView) view.findViewById(R.id.tvWheel31);
        TextView wheel32 = (TextView) view.findViewById(R.id.tvWheel32);
        TextView wheel33 = (TextView) view.findViewById(R.id.tvWheel33);
        TextView wheel34 = (TextView) view.findViewById(R.id.tvWheel34);
        TextView wheel35 = (TextView) view.findViewById(R.id.tvWheel35);
        TextView wheel36 = (TextView) view.findViewById(R.id.tvWheel36);
        TextView wheel37 = (TextView) view.findViewById(R.id.tvWheel37);
        TextView wheel38 = (TextView) view.findViewById(R.id.tvWheel38);

        // The side split follows a fixed pattern: 01 goes left and 02 right, then the pairs
        // alternate, with 03/04 left, 05/06 right, 07/08 left and so on up to 37/38 right, giving
        // 19 views per list.
        leftWheelViews.add(wheel01);
        leftWheelViews.add(wheel03);
        leftWheelViews.add(wheel04);
        leftWheelViews.add(wheel07);
        leftWheelViews.add(wheel08);
        leftWheelViews.add(wheel11);
        leftWheelViews.add(wheel12);
        leftWheelViews.add(wheel15);
        leftWheelViews.add(wheel16);
        leftWheelViews.add(wheel19);
        leftWheelViews.add(wheel20);
        leftWheelViews.add(wheel23);
        leftWheelViews.add(wheel24);
        leftWheelViews.add(wheel27);
        leftWheelViews.add(wheel28);
        leftWheelViews.add(wheel31);
        leftWheelViews.add(wheel32);
        leftWheelViews.add(wheel35);
        leftWheelViews.add(wheel36);

        rightWheelViews.add(wheel02);
        rightWheelViews.add(wheel05);
        rightWheelViews.add(wheel06);
        rightWheelViews.add(wheel09);
        rightWheelViews.add(wheel10);
        rightWheelViews.add(wheel13);
        rightWheelViews.add(wheel14);
        rightWheelViews.add(wheel17);
        rightWheelViews.add(wheel18);
        rightWheelViews.add(wheel21);
        rightWheelViews.add(wheel22);
        rightWheelViews.add(wheel25);
        rightWheelViews.add(wheel26);
        rightWheelViews.add(wheel29);
        rightWheelViews.add(wheel30);
        rightWheelViews.add(wheel33);
        rightWheelViews.add(wheel34);
        rightWheelViews.add(wheel37);
        rightWheelViews.add(wheel38);
        // Both timers start only after the lists are full, and their first tick runs at once.
        // Until bindTires tags the new views, each tick finds no WheelTag and returns early.
        leftRotateTimer.schedule(new LeftRotateTask(), 0, Interval);
        rightRotateTimer.schedule(new RightRotateTask(), 0, Interval);
        WebServiceDO.CarElementDO car = carElement;

        this.deviceId = car.DeviceId;
        ((MainActivity) this.getHostActivity()).setTitle(this.deviceId);
        ((MainActivity) this.getHostActivity()).setDataHandler(messageHandler);
        ((MainActivity) this.getHostActivity()).setSettingListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment settingFragment = SettingFragment.newInstance(car);
                replaceFragment(settingFragment);
            }
        });
    }

    /**
     * Fills panel v for one tire. tvNo always takes the wheel view's current text (its number or
     * "?"), but the readings are written only when the tire's serial number matches the signal's,
     * ignoring case. Pressure and temperature text views also get the raw values as plain tags,
     * and RSSI is shown only while MainActivity.isActive. isNormal goes false when the signal
     * shows decompression, when TireAlertUtils reports a pressure or temperature problem, or when
     * the battery is low; a false value tints tvNo's background red.
     */
    private void updateTireView(View v, TextView wheelView, WebServiceDO.CarElementDO car, TireElementDO tire, CarSignalData signalData) {
        TextView tvWheelPressure = (TextView) v.findViewById(R.id.tvWheelPressure);
        TextView tvWheelTemp = (TextView) v.findViewById(R.id.tvWheelTemp);
        TextView tvRssi = (TextView) v.findViewById(R.id.tvRssi);
        TextView tvInit = (TextView) v.findViewById(R.id.tvInit);
        ImageView ivConnectStatus = (ImageView) v.findViewById(R.id.ivConnectStatus);
        ImageView ivDecompressionStatus = (ImageView) v.findViewById(R.id.ivDecompressionStatus);
        ImageView ivPressureStatus = (ImageView) v.findViewById(R.id.ivPressureStatus);
        ImageView ivTempureStataus = (ImageView) v.findViewById(R.id.ivTempureStataus);
        ImageView ivBatteryStatus = (ImageView) v.findViewById(R.id.ivBatteryStatus);
        TextView tvNo = (TextView) v.findViewById(R.id.tvNo);
        tvNo.setText(wheelView.getText().toString());
        if (tire.SerialNumber.equalsIgnoreCase(signalData.serialNumber)) {
            tvWheelPressure.setText(UnitFormatter.formatPressure(car, signalData.pressure));
            tvWheelPressure.setTag(signalData.pressure);
            tvWheelTemp.setText(UnitFormatter.formatTemperature(car, signalData.temperature));
            tvWheelTemp.setTag(signalData.temperature);
            if (MainActivity.isActive) {
                tvRssi.setText(String.valueOf(signalData.rssi));
            } else {
                tvRssi.setText("");
            }

            tvInit.setText(UnitFormatter.getPressureUnitLabel(car));
            boolean isNormal = true;

            if (signalData.decompressing) {
                ivDecompressionStatus.setImageResource(R.drawable.status_decompression_error);
                isNormal &= !signalData.decompressing;
            } else {
                ivDecompressionStatus.setImageResource(R.drawable.status_decompression_normal);
            }
            // The latest pressure is recorded on the wheel view under WheelBeforDecomprass on
            // every matched update.
            wheelView.setTag(R.id.WheelBeforDecomprass, signalData.pressure);

            // Locations 1 and 2 pass true to TireAlertUtils and every other location passes false,
            // so the checks can treat those two positions differently.
            switch (tire.Location) {
                case 1:
                case 2:
                    isNormal &= TireAlertUtils.updatePressureView(car, true, signalData, ivPressureStatus, tvWheelPressure);
                    isNormal &= TireAlertUtils.updateTemperatureView(car, true, signalData, ivTempureStataus, tvWheelTemp);
                    break;
                default:
                    isNormal &= TireAlertUtils.updatePressureView(car, false, signalData, ivPressureStatus, tvWheelPressure);
                    isNormal &= TireAlertUtils.updateTemperatureView(car, false, signalData, ivTempureStataus, tvWheelTemp);
                    break;
            }

            if (signalData.lowBattery) {
                isNormal &= false;
                ivBatteryStatus.setImageResource(R.drawable.status_battery_error);
            } else {
                ivBatteryStatus.setImageResource(R.drawable.status_battery_normal);
            }

            if (!isNormal) {
                // mutate() gives this view its own drawable state, so the red filter does not
                // spread to other views that share the same background resource.
                Drawable drawable = tvNo.getBackground();
                drawable.mutate();
                drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
            } else {
                tvNo.getBackground().clearColorFilter();
            }


            if (tire != null) {
                // A reading counts as stale once more than 600000 ms (10 minutes) have passed
                // since receivedTime. With receivedTime 1,000,000 and now 1,600,001, the connect
                // icon shows an error and pressure, temperature and RSSI turn gray. A zero
                // receivedTime is never treated as stale.
                if (signalData.receivedTime > 0 && System.currentTimeMillis() > signalData.receivedTime + 600000) {
                    ivConnectStatus.setImageResource(R.drawable.status_connect_error);
                    tvWheelPressure.setTextColor(Color.GRAY);
                    tvWheelTemp.setTextColor(Color.GRAY);
                    tvRssi.setTextColor(Color.GRAY);
                } else {
                    tvRssi.setTextColor(Color.WHITE);
                    ivConnectStatus.setImageResource(R.drawable.status_connect_normal);
                }
            }
            v.invalidate();
        }
    }

    /**
     * Called from the rotate tasks on timer threads, so the PreferenceStore lookup happens off the
     * UI thread and only the panel update is posted to it. The callers add only views that have a
     * WheelTag, so wheelTag is not null here. Nothing is posted when the fragment has no view or
     * no saved signal exists for the tire.
     */
    private void refreshTire(final View tireSelectorView, final TextView wheelView) {
        if (this.getViewOrNull() == null) {
            return;
        }
        final WebServiceDO.CarElementDO car = ((MainActivity) this.getHostActivity()).getSelectedCar();
        final WheelTag wheelTag = (WheelTag) wheelView.getTag(R.id.WheelTireData);
        PreferenceStore store = PreferenceStore.getInstance(this.getAppContext());
        final CarSignalData signalData = store.getObject(wheelTag.tireData.SerialNumber);
        if (signalData != null) {
            this.getHostActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTireView(tireSelectorView, wheelView, car, wheelTag.tireData, signalData);
                    tireSelectorView.invalidate();
                }
            });
        }

    }

    /**
     * Links a view to its TireElementDO. Wheel views hold it under the WheelTireData key, and the
     * panels hold it as their plain tag.
     */
    class WheelTag {
        TireElementDO tireData;
    }
}
