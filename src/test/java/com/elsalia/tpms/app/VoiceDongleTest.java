/*
 * Plays the voice dongle's side of a Bluetooth LE exchange through Robolectric's GATT shadows,
 * while the app writes a car's tyre frames to it or reads a three-wheel car back. connect binds a
 * real BluetoothLeService, opens the chosen Settings page, feeds a scan result and taps the row's
 * connect button. dongleAnswers then offers the service and reports the link as up. gatt and
 * notify hold the current connection between these steps, answer sends notifications on it, and
 * nextWrite waits for each new write the app makes.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elsalia.tpms.utility.BleUuids;
import com.elsalia.tpms.utility.HexUtils;
import com.elsalia.tpms.utility.ThreeWheelFrameEncoder;
import com.elsalia.tpms.utility.VoiceDongleFrameTest;
import com.elsalia.tpms.utility.TirePacketEncoder4;
import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The dongle is a device: its part is played through Robolectric's Bluetooth GATT shadows. */
@RunWith(RobolectricTestRunner.class)
public class VoiceDongleTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /**
     * Set by dongleAnswers to the newest connection, so after a reconnect it points at the new
     * one. answer and nextWrite need it set first.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    /** Settings → voice dongle (button), finds "TPMS_01" and connects to it. */
    MainActivity connect(MainActivity main, int button) {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The service is created directly and its binder registered with the shadow application,
        // so the app's bindService gets this instance.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(new Intent()));

        WheelSettingsTest.click(main, R.id.btnSetting);
        WheelSettingsTest.click(main, button);
        CarMenuTest.settle();
        BluetoothDevice dongle = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(dongle).setName("TPMS_01");
        shadowOf(dongle).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ScanResult result = new ScanResult(dongle, 1, 1, 0, 255, 127, -50, 0, null, 0);
        // Delivers the dongle to every scan callback the app has registered.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        CarMenuTest.settle();
        // a tap on the row's button, as a finger would give it
        ListView list = main.findViewById(R.id.lvSearchResult);
        View connect = list.getChildAt(0).findViewById(R.id.btnEdit);
        // The touch point is the button's centre in list coordinates, from the laid-out row and
        // button. Dispatching DOWN then UP on the list lets the list route the tap as it would a
        // finger's.
        float x = connect.getLeft() + connect.getWidth() / 2f;
        float y = list.getChildAt(0).getTop() + connect.getTop() + connect.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        dongleAnswers(dongle);
        return main;
    }

    /** After the app's connect: the dongle connects, offers service ed01, and takes the CCCD write. */
    void dongleAnswers(BluetoothDevice dongle) {
        // Settled three times so main-looper work that chains on from the tap has run before the
        // newest connection is taken.
        CarMenuTest.settle();
        CarMenuTest.settle();
        CarMenuTest.settle();
        List<BluetoothGatt> gatts = shadowOf(dongle).getBluetoothGatts();
        // The last gatt is taken, so a call after a disconnect picks up the app's new connection.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService dongleService = new BluetoothGattService(UUID.fromString(BleUuids.sensorServiceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(BleUuids.notifyServiceUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.clientConfigDescriptorUuid),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        dongleService.addCharacteristic(notify);
        dongleService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUuids.writeServiceUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service, with its notify characteristic carrying the client configuration descriptor
        // and its write characteristic, is made discoverable before the connected state is
        // reported.
        shadowOf(gatt).addDiscoverableService(dongleService);
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        CarMenuTest.settle();
    }

    /** The dongle sends a notification. */
    void answer(byte... data) {
        notify.setValue(data);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        CarMenuTest.settle();
    }

    /** Waits for the app's next write, then acknowledges it. */
    String nextWrite(String previous) throws InterruptedException {
        // A write counts as new only if its hex differs from previous, so two identical writes in
        // a row would make this wait time out.
        OnlineSyncTest.waitFor(() -> shadowOf(gatt).getLatestWrittenBytes() != null
                && !HexUtils.bytesToHex(shadowOf(gatt).getLatestWrittenBytes(), false).equals(previous));
        return HexUtils.bytesToHex(shadowOf(gatt).getLatestWrittenBytes(), false);
    }

    @Test
    public void aFourWheelCarIsWrittenFrameByFrame() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        WebServiceDO.CarElementDO car = WheelSettingsTest.withSensors(main, 1, 2, 3, 4);
        connect(main, R.id.btnVoiceControllerSetting);

        // first the notifications are enabled (CCCD), then one acknowledged frame per tyre
        String last = nextWrite(null);
        // 0100 is the descriptor write, which comes before any frame.
        assertEquals("0100", last);
        List<String> written = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            last = nextWrite(last);
            written.add(last);
            // Each frame is acknowledged with 0x55 before the next one is expected. The four
            // writes must equal TirePacketEncoder4's packets in order.
            answer((byte) 0x55);
        }
        List<String> expected = new ArrayList<>();
        for (byte[] frame : new TirePacketEncoder4(car).buildPackets()) {
            expected.add(HexUtils.bytesToHex(frame, false));
        }
        assertEquals(expected, written);
        OnlineSyncTest.waitFor(() -> CarMenuTest.page(main) instanceof SettingFragment);
    }

    @Test
    public void aThreeWheelCarIsReadFromTheDongle() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        connect(main, R.id.btnVoiceControllerSettingLearning);
        // The first write is the descriptor write; the second must be FF537973, compared in upper
        // case.
        assertEquals("FF537973", nextWrite(nextWrite(null)).toUpperCase());

        for (byte[] frame : new ThreeWheelFrameEncoder(VoiceDongleFrameTest.car(3.1, 1, 2, 3)).buildTireFrames()) {
            // Each encoded frame is trimmed or zero-padded to 12 bytes by Arrays.copyOf before it
            // is notified.
            answer(Arrays.copyOf(frame, 12));
        }
        OnlineSyncTest.waitFor(() -> CarMenuTest.page(main) instanceof ThreeWheelFragment);
        assertEquals(3.1, main.getSelectedCar().CarType, 0);
        assertEquals(3, main.getSelectedCar().TireList.size());
    }

    @Test
    public void anFfAnswerEndsWithTheFailureMessage() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        WheelSettingsTest.withSensors(main, 1);
        connect(main, R.id.btnVoiceControllerSetting);
        nextWrite(nextWrite(null));
        // 0xFF, sent in place of an acknowledgement, ends the writing with the failure toast and a
        // return to Settings.
        answer((byte) 0xFF);
        assertEquals(main.getString(R.string.voice_dongle_service_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(CarMenuTest.page(main) instanceof SettingFragment);
    }

    @Test
    public void aReconnectAfterGattError133StartsTheWritingAgain() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        WebServiceDO.CarElementDO car = WheelSettingsTest.withSensors(main, 1);
        connect(main, R.id.btnVoiceControllerSetting);
        BluetoothDevice dongle = gatt.getDevice();
        // Reports a disconnect with status 133. dongleAnswers then accepts the app's new
        // connection, and the writing must start again from the descriptor and the first frame.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        dongleAnswers(dongle);

        String frame = nextWrite(nextWrite(null));
        assertEquals(HexUtils.bytesToHex(new TirePacketEncoder4(car).buildPackets().get(0), false), frame);
        answer((byte) 0x55);
        OnlineSyncTest.waitFor(() -> CarMenuTest.page(main) instanceof SettingFragment);
    }
}
