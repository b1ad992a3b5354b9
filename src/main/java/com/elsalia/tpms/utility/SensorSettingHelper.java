/*
 * Binds the tire rows of a sensor-setup screen to their sensor serials. The user can assign a
 * serial by pressure detection, manual entry or QR scan, and can clear one with a long press.
 * setupWheelList and bindWheelView label the rows and install the listeners. For a scan, the click
 * stores the row's serial and status views (and, in bindWheelView, a target view) in fields and
 * starts the scanner. The matching applyScanned method reads those fields later, when the result
 * returns, so a type 2 click must come before each applyScanned call, and a new click replaces the
 * stored fields.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.app.QRCodeScannerActivity;

import java.util.ArrayList;

public class SensorSettingHelper {
    /**
     * Serial view of the row whose scan is pending, together with statusView; a type 2 click
     * writes both and both applyScanned methods read them.
     */
    private TextView sensorIdView;
    private MainActivity activity;
    private TextView statusView;
    /**
     * Extra view that receives the scanned serial as a TireElementDO tag; only bindWheelView sets
     * it, and when it is null the applyScanned methods stop after updating the row.
     */
    private TextView pendingView;

    public SensorSettingHelper(MainActivity act) {
        activity = act;
    }

    /**
     * Checks a scanned serial and rejects it if any view in tireTextViews already holds it in its
     * WheelTireData tag; otherwise it writes the serial to the pending row and tags pendingView.
     */
    public void applyScannedSerialToViews(int resultCode, Intent data, ArrayList<TextView> tireTextViews, Context context) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
        // A scan that did not succeed (cancelled, no camera permission, timeout) changes nothing.
        if (scanResult.getContents() == null) {
            return;
        }

        // The serial is upper-cased before any check, so a scan of ab12c is handled as AB12C.
        String sensorId = (scanResult.getContents() != null ? scanResult.getContents() : "").toUpperCase();
        // Only five-character serials pass, and a scan of five spaces has length 5 but fails the
        // blank check. A rejected scan clears the row's serial and resets its status, as well as
        // showing the toast.
        if (sensorId.trim().equals("") || sensorId.length() != 5) {
            sensorIdView.setText("");
            statusView.setText(activity.getString(R.string.sensor_setting_non));
            Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isDuplicated = false;
        for (int i = 0; i < tireTextViews.size(); i++) {
            TextView tv = tireTextViews.get(i);
            // Views without a tag hold no serial yet and are skipped. The match is exact, which
            // works because serials stored by this method are upper-case.
            if (tv.getTag(R.id.WheelTireData) == null) {
                continue;
            }
            WebServiceDO.TireElementDO ted = (WebServiceDO.TireElementDO) tv.getTag(R.id.WheelTireData);
            if (ted.SerialNumber.equals(sensorId)) {
                isDuplicated = true;
                // The toast names the location of the tire that already uses this serial.
                Toast.makeText(context, context.getString(R.string.duplicate_sensor_id) + " (" + ted.Location + ")", Toast.LENGTH_SHORT).show();
                break;
            }
        }

        if (isDuplicated) {
            return;
        }

        statusView.setText(activity.getString(R.string.sensor_setting_finish));
        sensorIdView.setText(sensorId.toUpperCase());

        // Without a target view only the row changes and no tag is created.
        if (pendingView == null) {
            return;
        }

        // The new tag carries the serial and the location. The pending view then shows its
        // WheelOrder tag in black to mark it as assigned.
        WebServiceDO.TireElementDO tedo = new WebServiceDO().new TireElementDO();
        tedo.SerialNumber = sensorId.toUpperCase();
        // Location is the WheelOrder tag read as text, so that tag must format as an integer; a
        // tag of 3 gives Location 3 and sets the view's text to 3.
        tedo.Location = Integer.parseInt(String.valueOf(pendingView.getTag(R.id.WheelOrder)));
        pendingView.setTag(R.id.WheelTireData, tedo);
        pendingView.setText(String.valueOf(pendingView.getTag(R.id.WheelOrder)));
        // Black text marks the view as assigned, and the long-click handler in bindWheelView turns
        // it grey again and removes the tag.
        pendingView.setTextColor(Color.BLACK);
    }

    /**
     * Fills each row from the car's tire list and wires its listeners: type 0 opens the
     * pressure-detection dialog, 1 the manual entry dialog and 2 the QR scanner, and any other
     * value makes clicks do nothing.
     */
    public void setupWheelList(final BaseFragment fragment, final ArrayList<View> lstOriginalLinearLayout, final WebServiceDO.CarElementDO selectedCar, final int type) {
        for (int tireIndex = 0; tireIndex < lstOriginalLinearLayout.size(); ++tireIndex) {
            View linearLayout = lstOriginalLinearLayout.get(tireIndex);
            final TextView idView = (TextView) linearLayout.findViewById(R.id.tvWheelId);
            final TextView statusText = (TextView) linearLayout.findViewById(R.id.tvStatus);
            TextView tireNoText = (TextView) linearLayout.findViewById(R.id.tvNo);
            // Rows are numbered from one with two digits, so index 0 shows 01 and index 11 shows
            // 12.
            tireNoText.setText(String.format("%02d", tireIndex + 1));

            for (WebServiceDO.TireElementDO tireDO : selectedCar.TireList) {
                // Tire locations start at 1, so the row at index 0 shows the tire with Location 1;
                // when no tire matches, the row keeps its current text.
                if (tireIndex == tireDO.Location - 1) {
                    idView.setText(tireDO.SerialNumber);
                    break;
                }
            }

            // The status follows the row text, so a blank serial shows the not-set message.
            if (idView.getText().toString().trim().equals("")) {
                statusText.setText(activity.getString(R.string.sensor_setting_non));
            } else {
                statusText.setText(activity.getString(R.string.sensor_setting_finish));
            }

            linearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (type) {
                        case 0:
                            // Detect by press
                            new SensorSetupDialogs().showDetectByPressureDialog(activity, fragment, selectedCar, lstOriginalLinearLayout, null, idView, statusText, null);
                            break;
                        case 1:
                            // Enter manually
                            new SensorSetupDialogs().showEnterIdDialog(activity, fragment, selectedCar, lstOriginalLinearLayout, null, idView, statusText, null);
                            break;
                        case 2:
                            // Scan barcode
                            sensorIdView = idView;
                            statusView = statusText;
                            // The scan result is delivered to the fragment's activity-result
                            // callback, not to this class.
                            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
                            integrator.setDesiredBarcodeFormats("QR_CODE");
                            integrator.setCaptureActivity(QRCodeScannerActivity.class);
                            integrator.initiateScan();
                    }
                }
            });

            linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    // Removes the first tire whose serial equals the row text in upper case.
                    // Breaking right after the removal keeps the for-each loop from going on over
                    // the changed list, which would throw ConcurrentModificationException.
                    for (WebServiceDO.TireElementDO tireDO : selectedCar.TireList) {
                        if (tireDO.SerialNumber.equals(idView.getText().toString().toUpperCase())) {
                            selectedCar.TireList.remove(tireDO);
                            break;
                        }
                    }
                    idView.setText("");
                    statusText.setText(activity.getString(R.string.sensor_setting_non));
                    linearLayout.invalidate();
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    /**
     * Wires a single row the same way as setupWheelList, but takes the serial from the layout's
     * own tag and uses tvTarget as the view that receives a new serial.
     */
    public void bindWheelView(final BaseFragment fragment, final View tireLinearLayout, final int type, final WebServiceDO.CarElementDO carDO, final TextView tvTarget, final ArrayList<TextView> lstOriginalLinearLayout) {
        final TextView idView = (TextView) tireLinearLayout.findViewById(R.id.tvWheelId);
        final TextView statusText = (TextView) tireLinearLayout.findViewById(R.id.tvStatus);
        TextView tvNo = (TextView) tireLinearLayout.findViewById(R.id.tvNo);

        // The plain view tag holds the tire here, not the WheelTireData key, and a missing tag
        // clears the row.
        WebServiceDO.TireElementDO tedo = (WebServiceDO.TireElementDO) tireLinearLayout.getTag();
        if (tedo != null) {
            idView.setText(tedo.SerialNumber);
        } else {
            idView.setText("");
        }

        if (idView.getText().toString().trim().equals("")) {
            statusText.setText(activity.getString(R.string.sensor_setting_non));
        } else {
            statusText.setText(activity.getString(R.string.sensor_setting_finish));
        }

        tireLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type) {
                    case 0:
                        new SensorSetupDialogs().showDetectByPressureDialog(activity, fragment, carDO, null, lstOriginalLinearLayout, idView, statusText, tvTarget);
                        break;
                    case 1:
                        new SensorSetupDialogs().showEnterIdDialog(activity, fragment, carDO, null, lstOriginalLinearLayout, idView, statusText, tvTarget);
                        break;
                    case 2:
                        sensorIdView = idView;
                        statusView = statusText;
                        // Only this path sets pendingView, so a scan started here also tags
                        // tvTarget.
                        pendingView = tvTarget;
                        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);

                        integrator.setDesiredBarcodeFormats("QR_CODE");
                        integrator.setCaptureActivity(QRCodeScannerActivity.class);
                        integrator.initiateScan();
                }
            }
        });

        tireLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                for (WebServiceDO.TireElementDO tireDO : carDO.TireList) {
                    if (tireDO.SerialNumber.equals(idView.getText().toString().toUpperCase())) {
                        carDO.TireList.remove(tireDO);
                        break;
                    }
                }

                // Reverses what a scan does to the target view: the tag is removed and the text
                // turns grey.
                tvTarget.setTag(R.id.WheelTireData, null);
                tvTarget.setTextColor(Color.GRAY);
                idView.setText("");
                statusText.setText(activity.getString(R.string.sensor_setting_non));
                return true;
            }
        });

        tireLinearLayout.invalidate();
    }

    /**
     * Validates the scan the same way as applyScannedSerialToViews, but finds duplicates by
     * comparing it with the serial text shown in each row's tvWheelId, and its toast gives no
     * location.
     */
    public void applyScannedSerial(int resultCode, Intent data, ArrayList<View> lstOriginalLinearLayout, Context context) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(resultCode, data);
        if (scanResult.getContents() == null) {
            return;
        }
        String sensorId = (scanResult.getContents() != null ? scanResult.getContents() : "").toUpperCase();
        if (sensorId.trim().equals("") || sensorId.length() != 5) {
            sensorIdView.setText("");
            statusView.setText(activity.getString(R.string.sensor_setting_non));
            Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isDuplicated = false;
        for (int i = 0; i < lstOriginalLinearLayout.size(); i++) {
            View tv = lstOriginalLinearLayout.get(i);
            TextView idView = (TextView) tv.findViewById(R.id.tvWheelId);
            // The comparison is case-sensitive against the upper-cased scan.
            if (idView.getText().toString().equals(sensorId)) {
                isDuplicated = true;
                Toast.makeText(context, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                break;
            }
        }

        if (isDuplicated) {
            return;
        }

        statusView.setText(activity.getString(R.string.sensor_setting_finish));
        sensorIdView.setText(sensorId.toUpperCase());

        if (pendingView == null) {
            return;
        }

        WebServiceDO.TireElementDO tedo = new WebServiceDO().new TireElementDO();
        tedo.SerialNumber = sensorId.toUpperCase();
        tedo.Location = Integer.parseInt(String.valueOf(pendingView.getTag(R.id.WheelOrder)));
        pendingView.setTag(R.id.WheelTireData, tedo);
        pendingView.setText(String.valueOf(pendingView.getTag(R.id.WheelOrder)));
        pendingView.setTextColor(Color.BLACK);
    }
}
