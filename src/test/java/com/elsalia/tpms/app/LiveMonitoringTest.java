package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanSettings;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import tpms.sensor.signal.data.CarSignalSource;

@RunWith(RobolectricTestRunner.class)
public class LiveMonitoringTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    static final String TYPE_ONE = "b54adc00-67f9-11d9-9669-0800200c9a66";
    static final String TYPE_TWO = "b54adc00-67f9-11d9-9669-0800200c9a67";
    static final String TYPE_THREE = "b54adc00-67f9-11d9-9669-0800200c9a6a";

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * An iBeacon-style advertisement of a tire sensor: the region's UUID, the major, and the
     * minor's high byte b and low byte lo.
     */
    static void advertise(String uuid, int major, int b, int lo) {
        byte[] record = new byte[30];
        int i = 0;
        record[i++] = 2; record[i++] = 1; record[i++] = 6;
        record[i++] = 26; record[i++] = (byte) 0xFF; record[i++] = 0x4C; record[i++] = 0;
        record[i++] = 2; record[i++] = 0x15;
        String hex = uuid.replace("-", "");
        for (int k = 0; k < 16; k++) {
            record[i++] = (byte) Integer.parseInt(hex.substring(k * 2, k * 2 + 2), 16);
        }
        record[i++] = (byte) (major >> 8); record[i++] = (byte) major;
        record[i++] = (byte) b; record[i++] = (byte) lo; record[i] = (byte) 0xC5;
        BluetoothAdapter adapter = ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), 1, 1, 0, 255, 127, -60, 0,
                ScanRecord.parseFromBytes(record), 0);
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {

            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts ServiceScan from the intent that the app issued, and lets it start ranging. */
    static ServiceController<ServiceScan> startScan(Intent intent) {
        ServiceController<ServiceScan> service = Robolectric.buildService(ServiceScan.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** A monitored 4-wheel car with sensor "001A2" on the left front wheel. */
    static WebServiceDO.CarElementDO monitorCar(MainActivity main) {
        WebServiceDO.CarElementDO car = main.getSelectedCar();
        WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
        tire.Location = 1;
        tire.SerialNumber = "001A2";
        car.TireList.add(tire);
        main.putCarFirst(car);
        main.selectCar(car);
        shadowOf(Looper.getMainLooper()).idle();
        return car;
    }

    @Test
    public void sensorAdvertisementReachesItsWheelOnThePage() {
        MainActivity main = AppStartTest.startOffline();
        monitorCar(main);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceScan.class.getName(), started.getComponent().getClassName());
        startScan(started);

        // 25 C, 100 * 2.5 = 250 kPa = 36.2 psi
        advertise(TYPE_ONE, 0x01A2, 0x41, 100);

        TextView pressure = main.findViewById(R.id.icl1).findViewById(R.id.tvWheelPressure);
        TextView temperature = main.findViewById(R.id.icl1).findViewById(R.id.tvWheelTemp);
        assertTrue(pressure.getText().toString(), pressure.getText().toString().contains("36.2"));
        assertTrue(temperature.getText().toString(), temperature.getText().toString().contains("25"));
        TextView other = main.findViewById(R.id.icl2).findViewById(R.id.tvWheelPressure);
        assertEquals("", other.getText().toString());
        assertNotNull(PreferenceStore.getInstance(main).getObject("001A2"));
    }

    @Test
    public void eachSensorTypeIsDecodedWithItsLowBatteryCode() {
        startScan(new Intent(app(), ServiceScan.class));

        advertise(TYPE_ONE, 0x01A2, 0x8A, 100);
        Intent reading = lastBroadcast();
        assertEquals("101A2", reading.getStringExtra("com.elsalia.broadcast.data.marjor"));
        assertEquals("-30", reading.getStringExtra("com.elsalia.broadcast.data.temperature"));
        assertEquals("250.0", reading.getStringExtra("com.elsalia.broadcast.data.preasure"));
        assertEquals(1, reading.getIntExtra("com.elsalia.broadcast.data.trie.type", 0));
        // 87 + 40: low battery, shown with the sensor's last temperature
        advertise(TYPE_ONE, 0x01A2, 127, 100);
        reading = lastBroadcast();
        assertTrue(reading.getBooleanExtra("com.elsalia.broadcast.data.battery", false));
        assertEquals("-30", reading.getStringExtra("com.elsalia.broadcast.data.temperature"));

        // type 2: (0x5E & 0x3F) * 2 - 40 = 20 C; bit 6 adds 256: 272 * 2.5 = 680 kPa
        advertise(TYPE_TWO, 0x0003, 0x5E, 0x10);
        reading = lastBroadcast();
        assertEquals("00003", reading.getStringExtra("com.elsalia.broadcast.data.marjor"));
        assertEquals("20", reading.getStringExtra("com.elsalia.broadcast.data.temperature"));
        assertEquals("680.0", reading.getStringExtra("com.elsalia.broadcast.data.preasure"));
        assertFalse(reading.getBooleanExtra("com.elsalia.broadcast.data.battery", true));
        // 63 * 2 - 40 = 86: low battery
        advertise(TYPE_TWO, 0x0003, 0x3F, 0x10);
        assertTrue(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.battery", false));

        // type 3: 20 * 3 - 40 = 20 C
        advertise(TYPE_THREE, 0xBEEF, 0x14, 80);
        reading = lastBroadcast();
        assertEquals("0BEEF", reading.getStringExtra("com.elsalia.broadcast.data.marjor"));
        assertEquals("20", reading.getStringExtra("com.elsalia.broadcast.data.temperature"));
        assertEquals("200.0", reading.getStringExtra("com.elsalia.broadcast.data.preasure"));
        assertEquals(3, reading.getIntExtra("com.elsalia.broadcast.data.trie.type", 0));
        // 63 * 3 - 40 = 149: low battery
        advertise(TYPE_THREE, 0xBEEF, 0x3F, 80);
        assertTrue(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.battery", false));
    }

    @Test
    public void aSensorSilentForTenMinutesBlocksTheAllCorrectAnnouncement() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        shadowOf(main).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), Activity.RESULT_OK, null);
        TextToSpeech voice = ShadowTextToSpeech.getLastTextToSpeechInstance();
        monitorCar(main);
        startScan(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        advertise(TYPE_ONE, 0x01A2, 0x41, 100);            // a normal reading
        WebServiceDO.TireElementDO row = (WebServiceDO.TireElementDO) main.findViewById(R.id.icl1).getTag();
        assertTrue(row.IsStatusNormal);
        row.TimeInMillion = System.currentTimeMillis() - 11 * 60000L;

        // the status check runs every 30 s
        long end = System.currentTimeMillis() + 40000;
        while (!GlobalParams.sAllCorrectBlocked && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(GlobalParams.sAllCorrectBlocked);
        assertNull(shadowOf(voice).getLastSpokenText());
    }

    /** Monitors the car, with sensor 001A2 at the location, and starts the scan service. */
    static void scanFor(WebServiceDO.CarElementDO car, int location) {
        WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
        tire.Location = location;
        tire.SerialNumber = "001A2";
        car.TireList.add(tire);
        PreferenceStore.getInstance(app()).saveMonitorCarData(car);
        startScan(new Intent(app(), ServiceScan.class));
    }

    static boolean alert() {
        return lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.status.error", false);
    }

    @Test
    public void alertsFollowTheCarsLimits() {
        // 4-wheel car, front window 180..300 kPa, front limit 80 C; sensor 001A2 on the left front
        WebServiceDO.CarElementDO car = new WebServiceDO().new CarElementDO();
        car.CarType = 4;
        scanFor(car, 1);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        advertise(TYPE_ONE, 0x01A2, 0x41, 120);            // 300 kPa, 25 C: on the bound
        assertFalse(alert());
        assertNull(shadowOf(notifications).getNotification(812));
        advertise(TYPE_ONE, 0x01A2, 0x41, 121);            // 302.5 kPa: over
        assertTrue(alert());
        assertNotNull(shadowOf(notifications).getNotification(812));
        advertise(TYPE_ONE, 0x01A2, 0x41, 71);             // 177.5 kPa: under
        assertTrue(alert());
        advertise(TYPE_ONE, 0x01A2, 0x41 + 55, 100);       // 80 C: at the limit
        assertTrue(alert());
        advertise(TYPE_ONE, 0x01A2, 0x41 + 54, 100);       // 79 C, 250 kPa: normal
        assertFalse(alert());
        advertise(TYPE_ONE, 0x01A2, 127, 100);             // low battery
        assertTrue(alert());
        assertTrue(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.battery", false));

        advertise(TYPE_ONE, 0x01A2, 0x41, 100);            // 250 kPa
        advertise(TYPE_ONE, 0x01A2, 0x41, 89);             // 222.5 kPa: a drop of 27.5
        assertFalse(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.decompression.error", true));
        advertise(TYPE_ONE, 0x01A2, 0x41, 77);             // 192.5 kPa: a drop of 30
        assertTrue(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.decompression.error", false));
        assertTrue(alert());

        // eleven minutes on, the episode ends; a new one later has its own start time
        PreferenceStore store = PreferenceStore.getInstance(app());
        CarSignalSource.CarSignalData record = store.getObject("001A2");
        record.decompressionStartTime -= 11 * 60000L;
        store.saveObject(record);
        advertise(TYPE_ONE, 0x01A2, 0x41, 100);            // 250 kPa
        assertFalse(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.decompression.error", true));
        advertise(TYPE_ONE, 0x01A2, 0x41, 89);
        advertise(TYPE_ONE, 0x01A2, 0x41, 77);
        assertTrue(lastBroadcast().getBooleanExtra("com.elsalia.broadcast.data.decompression.error", false));
    }

    @Test
    public void theRearWheelOfATwoWheelCarHasTheRearLimits() {
        WebServiceDO.CarElementDO car = new WebServiceDO().new CarElementDO();
        car.CarType = 2;
        car.RearTireMinPressure = 350;
        car.RearTireMaxPressure = 450;
        scanFor(car, 2);

        advertise(TYPE_ONE, 0x01A2, 0x41, 160);            // 400 kPa: over the front window only
        assertFalse(alert());
        advertise(TYPE_ONE, 0x01A2, 0x41, 120);            // 300 kPa: under the rear window
        assertTrue(alert());
    }
}
