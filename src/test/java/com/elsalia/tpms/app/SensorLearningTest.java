/*
 * Exercises the sensor-learning screens reached from Settings, one per learn method picked from a
 * dialog list: detecting an id from a live reading, typing it, or scanning a code. Helpers open a
 * method, type an id into a wheel's dialog, read the id shown in a panel, and leave through Home
 * to find the saved tyre on the selected car. The tests check that ids are uppercased, must have
 * five characters and be unique, and that a 38-wheel car names the wheel holding a duplicate. They
 * also check that a cancelled scan keeps the earlier id.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensorLearningTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /** Settings → sensor setting → the learn method (0 detect, 1 type, 2 scan). */
    static MainActivity openSensorSetting(int method) {
        MainActivity main = AppStartTest.startOffline();
        openLearning(main, method);
        assertTrue(CarMenuTest.page(main) instanceof SensorSetting4Fragment);
        return main;
    }

    static void openLearning(MainActivity main, int method) {
        main.findViewById(R.id.btnSetting).performClick();
        CarMenuTest.settle();
        main.findViewById(R.id.btnSensorSetting).performClick();
        // Picks the learn method by its list position in the latest dialog; settle then lets the
        // switch to the learning page run.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(method);
        CarMenuTest.settle();
    }

    static String wheelId(MainActivity main, int panel) {
        return ((TextView) main.findViewById(panel).findViewById(R.id.tvWheelId)).getText().toString();
    }

    static void type(MainActivity main, int panel, String id) {
        // Tapping a panel opens the id dialog. It is taken as the latest dialog, so no other
        // dialog may open in between.
        main.findViewById(panel).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etTireId)).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CarMenuTest.settle();
    }

    /**
     * Home saves the learning page's ids to the selected car and returns to Settings. The tyre is
     * looked up by Location, and null is returned when no tyre has that location.
     */
    static WebServiceDO.TireElementDO saveAndFind(MainActivity main, int location) {
        main.findViewById(R.id.ivHome).performClick();
        CarMenuTest.settle();
        for (WebServiceDO.TireElementDO tire : main.getSelectedCar().TireList) {
            if (tire.Location == location) {
                return tire;
            }
        }
        return null;
    }

    @Test
    public void aTypedIdIsSavedAtItsWheel() {
        MainActivity main = openSensorSetting(1);
        type(main, R.id.icl3, "abc12");
        // The input "abc12" is stored and shown as "ABC12".
        assertEquals("ABC12", wheelId(main, R.id.icl3));
        assertEquals("ABC12", saveAndFind(main, 3).SerialNumber);
        assertTrue(CarMenuTest.page(main) instanceof SettingFragment);
    }

    @Test
    public void typedIdsMustHaveFiveCharactersAndBeNew() {
        MainActivity main = openSensorSetting(1);
        String format = main.getString(R.string.sensor_not_match_format);
        // Four characters are rejected with the format toast and leave the panel empty.
        type(main, R.id.icl1, "AB12");
        assertEquals(format, ShadowToast.getTextOfLatestToast());
        assertEquals("", wheelId(main, R.id.icl1));

        // empty, while other wheels are empty too: a format error, not a duplicate
        type(main, R.id.icl1, "");
        assertEquals(format, ShadowToast.getTextOfLatestToast());

        // Duplicates are found regardless of case: "ab123" clashes with "AB123" already on panel
        // 1, so panel 2 stays empty.
        type(main, R.id.icl1, "AB123");
        type(main, R.id.icl2, "ab123");
        assertEquals(main.getString(R.string.duplicate_sensor_id), ShadowToast.getTextOfLatestToast());
        assertEquals("", wheelId(main, R.id.icl2));
    }

    @Test
    public void aDuplicateOnA38WheelCarNamesTheWheelThatHasIt() {
        MainActivity main = AppStartTest.startOffline();
        CarMenuTest.addCar(main, R.id.btnWheel38);
        openLearning(main, 1);
        assertTrue(CarMenuTest.page(main) instanceof WheelSensorSettingFragment);
        // On a 38-wheel car the learning page works per wheel. Wheel 03 is selected and its first
        // panel gets the id; then wheel 04 tries the same id, and the toast appends the holding
        // wheel's number in parentheses.
        WheelSettingsTest.click(main, R.id.tvWheel03);
        type(main, R.id.icl1, "AB123");
        WheelSettingsTest.click(main, R.id.tvWheel04);
        type(main, R.id.icl1, "AB123");
        assertEquals(main.getString(R.string.duplicate_sensor_id) + " (3)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detectionTakesTheSerialOfALiveReading() {
        MainActivity main = openSensorSetting(0);
        LiveMonitoringTest.startScan(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        main.findViewById(R.id.icl2).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // Sensor 0x0C3D arrives while the detection dialog is open, and the dialog shows it padded
        // to five hex digits, 00C3D.
        LiveMonitoringTest.advertise(LiveMonitoringTest.TYPE_ONE, 0x0C3D, 0x41, 100);
        assertEquals("00C3D", ((TextView) dialog.findViewById(R.id.tvWheelId)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CarMenuTest.settle();
        assertEquals("00C3D", wheelId(main, R.id.icl2));
        assertEquals("00C3D", saveAndFind(main, 2).SerialNumber);
    }

    @Test
    public void aScannedCodeSetsTheIdAndACancelledScanKeepsIt() {
        // The camera feature and permission are granted before the page opens, so tapping a panel
        // starts QRCodeScannerActivity for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = openSensorSetting(2);

        main.findViewById(R.id.icl4).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRCodeScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanned text comes back in SCAN_RESULT and is uppercased, from f00d1 to F00D1.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "f00d1"));
        assertEquals("F00D1", wheelId(main, R.id.icl4));

        main.findViewById(R.id.icl4).performClick();
        scan = shadowOf(main).getNextStartedActivityForResult();
        // A cancelled result, here carrying a TIMEOUT extra, must leave the earlier id in place.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_CANCELED, new Intent().putExtra("TIMEOUT", true));
        assertEquals("F00D1", wheelId(main, R.id.icl4));
    }
}
