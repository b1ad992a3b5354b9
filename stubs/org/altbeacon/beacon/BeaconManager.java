/*
 * Stand-in for AltBeacon's BeaconManager: scans with Android's BluetoothLeScanner while any
 * region is ranged, parses each manufacturer-specific AD structure with the beacon parsers, and
 * hands the beacons that match a ranged region to the range notifiers.
 */
package org.altbeacon.beacon;

import android.app.Notification;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {

    private static BeaconManager instance;

    private final Context context;
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<Region> rangedRegions = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() != null) {
                onAdvertisement(result.getScanRecord().getBytes(), result.getRssi());
            }
        }
    };

    private BeaconManager(Context context) {
        this.context = context;
        // the AltBeacon layout, replaced by the app
        beaconParsers.add(new BeaconParser("altbeacon").setBeaconLayout("m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24"));
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The live list of parsers.
     */
    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    /**
     * Scanning runs inside the app's own foreground service, which shows the notification.
     */
    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
    }

    public void bind(final BeaconConsumer consumer) {
        // Posts the callback to the main looper without starting any service; the library binds
        // its scanning service first and calls back only once it is connected.
        mainHandler.post(consumer::onBeaconServiceConnect);
    }

    public void unbind(BeaconConsumer consumer) {
        // The consumer is ignored: every ranged region is dropped and the scan stops, even if
        // other consumers are still bound, unlike the library, which keeps track of each bound
        // consumer.
        rangedRegions.clear();
        updateScan();
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.add(region);
        updateScan();
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        updateScan();
    }

    private void updateScan() {
        if (!rangedRegions.isEmpty() && scanner == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null && manager.getAdapter() != null) {
                scanner = manager.getAdapter().getBluetoothLeScanner();
            }
            try {
                if (scanner != null) {
                    scanner.startScan(scanCallback);
                }
            } catch (SecurityException denied) {
                // Scan permission not granted (yet): no scan, as the library does.
                scanner = null;
            }
        } else if (rangedRegions.isEmpty() && scanner != null) {
            scanner.stopScan(scanCallback);
            scanner = null;
        }
    }

    /**
     * Walks the AD structures (length, type, data) of a scan record.
     */
    void onAdvertisement(byte[] record, int rssi) {
        int index = 0;
        while (index < record.length && record[index] != 0) {
            int length = record[index] & 0xff;
            if (index + length >= record.length) {

                return;
            }
            if ((record[index + 1] & 0xff) == 0xff) {
                byte[] data = new byte[length - 1];
                System.arraycopy(record, index + 2, data, 0, length - 1);
                for (BeaconParser parser : beaconParsers) {
                    Beacon beacon = parser.fromManufacturerData(data, rssi);
                    if (beacon != null) {
                        notifyRegions(beacon);
                        break;
                    }
                }
            }
            index += length + 1;
        }
    }

    private void notifyRegions(Beacon beacon) {
        for (Region region : rangedRegions) {
            if (region.matches(beacon)) {
                // Each advertisement is passed on at once as a one-beacon list; the library
                // instead calls notifiers once per scan cycle with all beacons seen in the region,
                // empty lists included.
                List<Beacon> beacons = new ArrayList<>(Collections.singletonList(beacon));
                for (RangeNotifier notifier : rangeNotifiers) {
                    notifier.didRangeBeaconsInRegion(beacons, region);
                }
            }
        }
    }
}
