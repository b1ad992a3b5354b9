/*
 * Shows two dialogs that assign a sensor ID to a wheel: one takes a typed five-character ID, and
 * the other counts down 120 seconds while an installed message handler fills in the serial of a
 * sensor it hears. Both refuse an ID that is already present. For CarType 38 they check the
 * TireElementDO tags on the tire views, and for other types the tvWheelId texts of the wheel
 * views. On success they write the status and ID labels and, when a tire view is given, tag it
 * with a new TireElementDO. The detect dialog sets the activity's data handler after showing, and
 * each of its buttons clears it again.
 */
package com.elsalia.tpms.utility;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import tpms.sensor.signal.data.CarSignalSource.CarSignalData;

import java.util.ArrayList;

public class SensorSetupDialogs {

    public void showEnterIdDialog(final MainActivity activity, final BaseFragment base_fragment,
                                  final CarElementDO car_element,
                                  final ArrayList<View> wheel_views, final ArrayList<TextView> tire_views,
                                  final TextView wheel_id, final TextView wheel_status,
                                  final TextView tire_view) {
        View dialog_view = LayoutInflater.from(activity).inflate(R.layout.dialog_sensor_detect_by_enter, null);
        AlertDialog.Builder dialog_builder = base_fragment.buildAlertDialogForView(activity, dialog_view);

        final EditText et_tire_id = (EditText) dialog_view.findViewById(R.id.etTireId);
        dialog_builder.setCancelable(true);
        dialog_builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the activity's data handler first, the same step both buttons of the
                // detect dialog take.
                activity.setDataHandler(null);

                // The ID is upper-cased before every comparison, so it matches stored serials only
                // in their upper-case form.
                String tire_id = et_tire_id.getText().toString().toUpperCase();

                // An ID passes only when it is exactly five characters and not all blank. Five
                // spaces satisfy neither this test nor the length test below, so that entry gets
                // no message and no update.
                if (!tire_id.trim().equals("") && tire_id.length() == 5) {
                    // For CarType 38 the assigned IDs live as TireElementDO tags on the tire
                    // views, so duplicates are found there and the toast names the clashing
                    // Location. Untagged views are skipped.
                    if (car_element.CarType == 38.0) {
                        for (int i = 0; i < tire_views.size(); i++) {
                            TextView current_tire_view = tire_views.get(i);

                            if (current_tire_view.getTag(R.id.WheelTireData) != null) {
                                TireElementDO current_tire_element = (TireElementDO) current_tire_view.getTag(R.id.WheelTireData);

                                if (current_tire_element.SerialNumber.equals(tire_id)) {
                                    Toast.makeText(activity, activity.getString(R.string.duplicate_sensor_id)
                                            + " (" + current_tire_element.Location + ")", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    } else {
                        // Other car types keep the assigned IDs as the text of each wheel view's
                        // tvWheelId, so the typed ID is compared with those strings.
                        for (int i = 0; i < wheel_views.size(); i++) {
                            View current_wheel_view = wheel_views.get(i);
                            String current_wheel_id = ((TextView) current_wheel_view.findViewById(R.id.tvWheelId)).getText().toString();
                            if (current_wheel_id.equals(tire_id)) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    wheel_status.setText(activity.getString(R.string.sensor_setting_finish));
                    wheel_id.setText(tire_id.toUpperCase());
                    if (tire_view != null) {
                        // TireElementDO is an inner class, so an outer WebServiceDO instance is
                        // needed. Only the serial and the location are set.
                        TireElementDO tire_element = new WebServiceDO().new TireElementDO();
                        tire_element.SerialNumber = tire_id.toUpperCase();
                        // WheelOrder goes through String.valueOf, so the tag may be a number or a
                        // string. It must be numeric, or parseInt throws NumberFormatException.
                        tire_element.Location = Integer.parseInt(String.valueOf(tire_view.getTag(R.id.WheelOrder)));
                        tire_view.setTag(R.id.WheelTireData, tire_element);
                        // The tire view then shows its wheel order number in black, marking that
                        // it now carries a sensor.
                        tire_view.setText(String.valueOf(tire_view.getTag(R.id.WheelOrder)));
                        tire_view.setTextColor(Color.BLACK);
                    }
                    dialog.dismiss();
                } else if (tire_id.length() != 5) {
                    Toast.makeText(activity, R.string.sensor_not_match_format,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog_builder.show();
    }

    /**
     * Unlike the entry dialog, this one cancels its countdown and clears the data handler on both
     * buttons. The label it validates is written by SensorDetectHandler while the dialog is open.
     */
    public void showDetectByPressureDialog(final MainActivity activity,
                                           final BaseFragment base_fragment, final CarElementDO car_element,
                                           final ArrayList<View> wheel_views,
                                           final ArrayList<TextView> tire_views,
                                           final TextView wheel_id,
                                           final TextView wheel_status, final TextView tire_view) {
        View dialog_view = LayoutInflater.from(activity).inflate(R.layout.dialog_sensor_detect_by_preasure, null);
        AlertDialog.Builder dialog_builder = base_fragment.buildAlertDialogForView(activity, dialog_view);

        final TextView tvWheelId = (TextView) dialog_view.findViewById(R.id.tvWheelId);
        final TextView tvCountDown = (TextView) dialog_view.findViewById(R.id.tvCountDown);

        dialog_builder.setTitle(R.string.detect_by_pressure_title);

        // Counts down 120000 ms in 1000 ms ticks and shows whole seconds left by integer division,
        // so 119500 ms shows 119. onFinish does nothing, so reaching zero changes nothing else.
        final CountDownTimer count_down_timer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long remaining_time) {
                tvCountDown.setText(String.valueOf(remaining_time / 1000));
            }

            @Override
            public void onFinish() {

            }
        };
        dialog_builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops the data handler and the countdown before reading the detected serial, so
                // both are stopped even when a duplicate returns early below.
                activity.setDataHandler(null);
                count_down_timer.cancel();
                String serial_number = tvWheelId.getText().toString();

                // A blank label, meaning no sensor was heard, is not an error: the status reports
                // that no sensor was set, and the dialog is dismissed.
                if (serial_number.trim().equals("")) {
                    wheel_status.setText(activity.getString(R.string.sensor_setting_non));
                } else {
                    // Uses the same duplicate rules as the entry dialog, but the serial is
                    // compared as received, not upper-cased.
                    if (car_element.CarType == 38.0) {
                        for (int i = 0; i < tire_views.size(); i++) {
                            TextView current_tire_view = tire_views.get(i);

                            if (current_tire_view.getTag(R.id.WheelTireData) != null) {
                                TireElementDO current_tire_element = (TireElementDO) current_tire_view.getTag(R.id.WheelTireData);

                                if (current_tire_element.SerialNumber.equals(serial_number)) {
                                    Toast.makeText(activity, activity.getString(R.string.duplicate_sensor_id)
                                            + " (" + current_tire_element.Location + ")", Toast.LENGTH_SHORT).show();
                                    // This return skips the label updates and the dismiss call,
                                    // while the timer and the handler are already stopped.
                                    return;
                                }
                            }
                        }
                    } else {
                        for (int i = 0; i < wheel_views.size(); i++) {
                            View current_wheel_view = wheel_views.get(i);
                            String current_wheel_id = ((TextView) current_wheel_view.findViewById(R.id.tvWheelId)).getText().toString();
                            if (current_wheel_id.equals(serial_number)) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }

                    wheel_status.setText(activity.getString(R.string.sensor_setting_finish));
                    // The ID label gets the serial as received, while the tag below stores it
                    // upper-cased.
                    wheel_id.setText(serial_number);

                    if (tire_view != null) {
                        TireElementDO tire_element = new WebServiceDO().new TireElementDO();
                        tire_element.SerialNumber = serial_number.toUpperCase();
                        tire_element.Location = Integer.parseInt(String.valueOf(tire_view.getTag(R.id.WheelOrder)));
                        tire_view.setTag(R.id.WheelTireData, tire_element);
                        tire_view.setText(String.valueOf(tire_view.getTag(R.id.WheelOrder)));
                        tire_view.setTextColor(Color.BLACK);
                    }
                }
                // Dismiss is reached both after a blank label and after a successful assignment.
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.setDataHandler(null);
                count_down_timer.cancel();
                dialog.dismiss();
            }
        });

        // The countdown starts and the dialog shows before the handler is installed.
        count_down_timer.start();
        dialog_builder.show();

        // CarType 38 gives the handler only the tire views, and other types only the wheel views.
        // That is the same collection the Confirm check uses, so a serial already assigned is not
        // written into the label.
        if (car_element.CarType == 38.0)
            activity.setDataHandler(new SensorDetectHandler(car_element, null, tire_views, tvWheelId, wheel_status));
        else
            activity.setDataHandler(new SensorDetectHandler(car_element, wheel_views, null, tvWheelId, wheel_status));
    }

    /**
     * Receives sensor signals while the detect dialog is open and writes each serial not yet
     * assigned into the dialog's ID label. The caller passes one view list and null for the other,
     * depending on car type.
     */
    private class SensorDetectHandler extends Handler {
        /**
         * The dialog's tvWheelId, passed in through the wheel_id parameter.
         */
        private TextView label;
        private ArrayList<TextView> tireViews;
        private ArrayList<View> wheelViews;

        SensorDetectHandler(final CarElementDO car_element, final ArrayList<View> wheel_views, final ArrayList<TextView> tire_views,
                            final TextView wheel_id, final TextView wheel_status) {
            label = wheel_id;
            wheelViews = wheel_views;
            tireViews = tire_views;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // super runs first, so the normal callback or handleMessage path still sees the
            // message before this extra handling.
            super.dispatchMessage(msg);

            // Only what == 1 carrying a CarSignalData object is handled; other messages and a null
            // obj are ignored.
            if (msg.what == 1) {
                if (msg.obj != null) {
                    CarSignalData car_signal_data = (CarSignalData) msg.obj;

                    boolean isExist = false;

                    if (wheelViews != null)
                        for (View wheel_view : wheelViews) {
                            String current_wheel_id = ((TextView) wheel_view.findViewById(R.id.tvWheelId)).getText().toString();

                            if (current_wheel_id.equals(car_signal_data.serialNumber)) {
                                isExist = true;
                            }
                        }

                    if (tireViews != null)
                        for (TextView tire_view : tireViews) {
                            if (tire_view.getTag(R.id.WheelTireData) != null) {
                                TireElementDO tire_element = (TireElementDO) tire_view.getTag(R.id.WheelTireData);

                                if (tire_element.SerialNumber.equals(car_signal_data.serialNumber)) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }

                    // Each new unassigned serial replaces the label, so the last sensor heard
                    // before Confirm wins: hearing A and then B leaves B.
                    if (!isExist)
                        label.setText(car_signal_data.serialNumber);

                }
            }
        }
    }
}
