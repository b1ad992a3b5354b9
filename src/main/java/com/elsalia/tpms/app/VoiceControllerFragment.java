/*
 * Scans for BLE devices whose names start with TPMS_ and connects to the tapped one through the
 * bound BluetoothLeService. It then either writes the selected car's tire profile (actionType 0)
 * or sends setup packets and reads a profile back (any other value). GATT broadcasts lead
 * gattReceiver through notification setup to startSyncThread. The sync thread writes one packet at
 * a time and blocks on the syncThread monitor until handleReceivedData or parseRunnable sets
 * dataAcknowledged. Success, failure and give-up paths end in hasData, which releases the service,
 * receiver, scan and pending callbacks, then leaves the page.
 */
package com.elsalia.tpms.app;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.ContentLoadingProgressBar;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.BleHelper;
import com.elsalia.tpms.utility.BleUuids;
import com.elsalia.tpms.utility.CarDataParser;
import com.elsalia.tpms.utility.ThreeWheelFrameEncoder;
import com.elsalia.tpms.utility.TirePacketBuilder;
import com.elsalia.tpms.utility.TirePacketEncoder3;
import com.elsalia.tpms.utility.TirePacketEncoder4;
import com.elsalia.tpms.utility.TirePacketEncoder6;
import com.elsalia.tpms.utility.TwoWheelFrameEncoder;
import com.elsalia.tpms.utility.MultiWheelFrameEncoder;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Holds the state of one connect-and-sync session per page; the fields below are shared between
 * main-thread callbacks (receiver, handler, clicks) and the sync thread.
 */
public class VoiceControllerFragment extends BaseFragment
{
    private static final String TAG = "FragVoiceController";

    /**
     * Disabled when a device is tapped and enabled again only in onServiceDisconnected.
     */
    Button btnSearch;

    /**
     * Shown while a scan runs; hidden when setScanning stops a scan or finds Bluetooth switched
     * off.
     */
    ContentLoadingProgressBar progressBar;

    // Bluetooth variables
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Used on API 21 and later; built on the first setScanning call and reused, so stopScan
     * receives the same object that startScan got.
     */
    private ScanCallback scanCallback = null;
    /**
     * Counterpart for older APIs, with the same create-once rule so stopLeScan matches
     * startLeScan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = null;

    private DeviceListAdapter deviceAdapter;
    /**
     * Created on the first showProgressDialog call and reused; it cannot be cancelled, so it
     * closes only through hasData or onServiceDisconnected.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Set in onServiceConnected and cleared on teardown; unregistering the receiver and unbinding
     * are both guarded by it being non-null.
     */
    private BluetoothLeService bleService;
    /**
     * Made anew at the start of every read sync; parseRunnable uses that same instance to turn the
     * collected frames into a car.
     */
    private CarDataParser dongleReader;

    /**
     * True while a scan runs; setScanning compares it with the requested state, so each start and
     * stop takes effect once per change.
     */
    private boolean scanning = false;
    /**
     * One queue for the scan timeout, delayed connect, reconnect retries and profile parsing;
     * hasData removes everything still pending on it.
     */
    private Handler handler = new Handler();

    /**
     * Taken from the tapped row and read by onServiceConnected, including on reconnects, so
     * retries reach the same device.
     */
    private String deviceAddress;

    /**
     * Handshake flag: writeData clears it before each write and the acknowledgement paths set it
     * under the syncThread monitor, which ends the sync thread's wait.
     */
    private boolean dataAcknowledged = false;

    /**
     * Mirrors the last connected or disconnected broadcast.
     */
    private boolean gattConnected;

    /**
     * 0 writes the selected car to the device; any other value reads a profile from it. Set
     * through newInstance and read back in onCreate.
     */
    private int actionType = 0;

    /**
     * Read mode only: 12-byte frames starting with 0x55, cleared when each read sync starts and
     * handed to the parser once notifications stop.
     */
    private ArrayList<byte[]> profileData = new ArrayList<>();
    /**
     * Set only after a read profile has been saved; hasData then pops a second time and selects
     * that car.
     */
    private boolean dataParsed = false;

    /**
     * Counts retries after disconnect status 133; it is not reset in this class, so one fragment
     * makes at most two retries.
     */
    private int reconnectAttempts = 0;

    /**
     * Puts actionType into the arguments bundle so it is kept if the fragment is recreated;
     * onCreate reads it back.
     */
    public static VoiceControllerFragment newInstance(int actionType)
    {
        VoiceControllerFragment fragment = new VoiceControllerFragment();
        Bundle args = new Bundle();
        args.putInt("bundle_action_type", actionType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments actionType keeps 0, so the page runs in write mode.
        if(getArguments() != null)
        {
            actionType = getArguments().getInt("bundle_action_type", 0);
        }
    }

    /**
     * Backs the result list: holds each device once and draws its name and address in a row.
     */
    private class DeviceListAdapter extends BaseAdapter
    {
        private ArrayList<BluetoothDevice> devices;
        private LayoutInflater inflater;

        DeviceListAdapter()
        {
            super();
            devices = new ArrayList<>();
            inflater = requireActivity().getLayoutInflater();
        }

        void addDevice(BluetoothDevice device)
        {
            // contains relies on BluetoothDevice.equals, which compares addresses, so repeated
            // scan results for one device add a single row.
            if(!devices.contains(device))
            {
                devices.add(device);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount()
        {
            return devices.size();
        }

        @Override
        public Object getItem(int position)
        {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder viewHolder;

            // Rows are recycled: a new view gets a ViewHolder stored as its tag, and a reused view
            // hands it back, so findViewById runs only on inflation.
            if(view == null)
            {
                view = inflater.inflate(R.layout.block_device_list, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.address = (TextView) view.findViewById(R.id.device_address);
                viewHolder.name = (TextView) view.findViewById(R.id.device_name);
                Button btnEdit = (Button) view.findViewById(R.id.btnEdit);
                view.setTag(viewHolder);
            }
            else
            {
                viewHolder = (ViewHolder) view.getTag();
            }

            BluetoothDevice device = devices.get(position);

            String deviceName = device.getName();
            // A null or empty name is shown as Unknown.
            if(!TextUtils.isEmpty(deviceName))
            {
                viewHolder.name.setText(deviceName);
            }
            else
            {
                viewHolder.name.setText("Unknown");
            }

            viewHolder.address.setText(device.getAddress());

            return view;
        }

        /**
         * Does not notify the list view; the emptied list shows once the next addDevice calls
         * notifyDataSetChanged.
         */
        void clear()
        {
            devices.clear();
        }

        class ViewHolder
        {
            TextView name;
            TextView address;
        }
    }

    /**
     * Wires the search button and the result list, then starts a scan one second later so the
     * first search needs no tap.
     */
    @Override
    protected void setupViews(View root)
    {
        bluetoothAdapter = ((BluetoothManager) requireContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        deviceAdapter = new DeviceListAdapter();
        progressBar = root.findViewById(R.id.progressBar_scanning);

        btnSearch = (Button) root.findViewById(R.id.btnSearch);
        btnSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setScanning(true);
            }
        });
        ListView lvSearchResult = (ListView) root.findViewById(R.id.lvSearchResult);
        lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                try
                {
                    // The tapped address is kept for onServiceConnected; the connection starts
                    // 1200 ms later, after the scan has been stopped.
                    BluetoothDevice device = (BluetoothDevice) deviceAdapter.getItem(position);
                    deviceAddress = device.getAddress();

                    // Stop scanning before connecting
                    if(scanning)
                    {
                        setScanning(false);
                    }

                    // Disable the search button while connecting
                    btnSearch.setEnabled(false);

                    // show the progress dialog to show the progress.
                    showProgressDialog();

                    // Connect to the device after a short delay
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            connectService();
                        }
                    }, 1200);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        lvSearchResult.setAdapter(deviceAdapter);

        // Start scanning automatically after the views are set up.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                setScanning(true);
            }
    }, 1000);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState)
    {
        // Orientation stays locked while this page is open, so a rotation does not recreate the
        // fragment mid-connection. onPause unlocks it.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        return inflater.inflate(R.layout.fragment_voice_controller, root, false);
    }

    @Override
    protected void loadData()
    {
        // The title depends on the mode: actionType 0 shows the setting title, any other value the
        // learning title.
        MainActivity activity = (MainActivity) requireActivity();
        activity.setTitleRes(
            actionType == 0 ?
            R.string.setting_voice_controller_setting :
            R.string.setting_voice_controller_setting_learning);
    }

    /**
     * Runs once services are discovered. It finds the sensor service and its notify characteristic
     * and enables notifications on it. If either lookup fails, the session ends through hasData.
     * On success nothing more happens here; the sync thread starts only when the notify-ready
     * broadcast arrives.
     */
    private void discoverServices()
    {
        if (bleService == null)
        {
            return;
        }

        // 找到需要訂閱指定值變化的服務
        BluetoothGattService notifyService = bleService.getGattService(UUID.fromString(BleUuids.sensorServiceUuid));

        if (notifyService == null)
        {
            // Show fail to connect message
            Log.e(TAG, "buildDeviceNotifyService() - Requested service is not offered by the remote device.");
            Toast.makeText(requireContext(), R.string.voice_dongle_connect_fail, Toast.LENGTH_SHORT).show();

            hasData();
            return;
        }

        BluetoothGattCharacteristic notifyChar = notifyService
            .getCharacteristic(UUID.fromString(BleUuids.notifyServiceUuid));

        if (notifyChar == null)
        {
            Log.e(TAG, "buildDeviceNotifyService() - No characteristic with the given UUID was found.");
            Toast.makeText(requireContext(), R.string.voice_dongle_connect_fail, Toast.LENGTH_SHORT).show();

            hasData();
            return;
        }

        bleService.setCharacteristicNotification(notifyChar, true);
    }

    /**
     * Used for the first connect and for each reconnect. Registration and binding always happen as
     * a pair, so hasData and the status-133 path can undo both together.
     */
    private void connectService()
    {
        Log.i(TAG, "Establishing BluetoothLeService connection...");

        // Show the dongle is connecting
        Toast.makeText(requireContext(), R.string.voice_dongle_connect, Toast.LENGTH_SHORT).show();

        // The receiver is registered before binding because onServiceConnected calls connect at
        // once. The connection broadcasts that follow need a listener already in place.
        // From API 33 an export flag is passed; NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(gattReceiver, createGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            requireActivity().registerReceiver(gattReceiver, createGattIntentFilter());
        }
        Intent gattServiceIntent = new Intent(requireContext(), BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then connects to
        // deviceAddress.
        requireActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Lists the six broadcasts gattReceiver handles; an action missing here would never reach
     * onReceive.
     */
    private static IntentFilter createGattIntentFilter()
    {
        final IntentFilter intent = new IntentFilter();
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_GATT_CONNECTED");
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_GATT_DISCONNECTED");
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_GATT_SERVICES_DISCOVERED");
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_GATT_NOTIFY_SERVICE_READY");
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_DATA_AVAILABLE");
        intent.addAction("com.elsalia.ble.meter_controller.ACTION_DATA_WRITE_FAILED");
        return intent;
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            Log.i(TAG, "onServiceConnected");
            // The binder is a local one, so the service object is used directly; if initialize
            // fails the session ends through hasData.
            bleService = ((BluetoothLeService.LocalBinder) service).getService();

            if(!bleService.initialize())
            {
                Log.e(TAG, "BluetoothLeService initialize failed.");
                hasData();
                return;
            }

            // connect only starts the link; its results come back as broadcasts to gattReceiver.
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Log.i(TAG, "onServiceDisconnected");
            bleService = null;

            btnSearch.setEnabled(true);

            // Dismiss the progress dialog if any
            if(progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
    };

    /**
     * Runs on the main thread and turns service broadcasts into the next step: discovery leads to
     * discoverServices, notify-ready to startSyncThread, data to handleReceivedData, and failures
     * to hasData.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if("com.elsalia.ble.meter_controller.ACTION_GATT_CONNECTED".equals(action))
            {
                gattConnected = true;
            }
            else if("com.elsalia.ble.meter_controller.ACTION_GATT_DISCONNECTED".equals(action))
            {
                gattConnected = false;
                // A disconnect without the status extra reads as 0 and takes the failure branch
                // below.
                int errorCode =
                    intent.getIntExtra("com.elsalia.ble.meter_controller.ACTION_GATT_DISCONNECTED_STATUS", 0);

                // On a GATT error, retry the connection after a delay
                if (errorCode == 133)
                {
                    // Show the error code
                    Toast.makeText(requireContext(), "" + errorCode, Toast.LENGTH_SHORT)
                        .show();

                    // Connection was disconnected, thread will never get the data back.
                    if (syncThread.isAlive())
                    {
                        syncThread.interrupt();
                    }

                    // The receiver and binding are released before retrying so connectService can
                    // register and bind afresh; bleService is cleared so hasData will not release
                    // them a second time.
                    if(bleService != null)
                    {
                        requireActivity().unregisterReceiver(gattReceiver);
                        requireActivity().unbindService(serviceConnection);
                        bleService = null;
                    }

                    Log.i(TAG, "try reconnecting... attempt=" + (reconnectAttempts + 1));
                    if (reconnectAttempts < 2)
                    {
                        // The counter is raised inside the delayed task, so a hasData call before
                        // it runs cancels the retry and leaves the count unchanged.
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                reconnectAttempts ++;
                                connectService();
                            }
                        }, 1000);
                    }
                    else
                    {
                        // Show the connecting failed message
                        Toast.makeText(requireContext(),
                            "" + getString(R.string.voice_dongle_connect_fail)
                                + " (" + errorCode + ")",
                            Toast.LENGTH_SHORT).show();

                        hasData();
                    }
                }
                else
                {
                    // Show the connecting failed message
                    Toast.makeText(requireContext(),
                        "" + getString(R.string.voice_dongle_connect_fail)
                            + " (" + errorCode + ")",
                        Toast.LENGTH_SHORT).show();

                    hasData();
                }
            }
            else if("com.elsalia.ble.meter_controller.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                // After discovering the service, build the target service which is necessary for notification
                discoverServices();
            }
            else if("com.elsalia.ble.meter_controller.ACTION_DATA_WRITE_FAILED".equals(action))
            {
                // Show the failed message
                Toast.makeText(requireContext(), R.string.voice_dongle_service_fail, Toast.LENGTH_SHORT).show();

                hasData();
            }
            else if("com.elsalia.ble.meter_controller.ACTION_GATT_NOTIFY_SERVICE_READY".equals(action))
            {
                // Show the connecting finished message
                Toast.makeText(requireContext(), R.string.voice_dongle_connect_success, Toast.LENGTH_SHORT).show();

                // A reconnect that reaches this point again starts a new sync thread from the
                // first packet.
                startSyncThread();
            }
            else if("com.elsalia.ble.meter_controller.ACTION_DATA_AVAILABLE".equals(action))
            {
                // Data received from the device.
                byte data[] = intent.getByteArrayExtra("com.elsalia.ble.meter_controller.EXTRA_DATA");

                // Interpret the received data
                if (!handleReceivedData(data))
                {
                    // Show the fail message
                    Toast.makeText(requireContext(), R.string.voice_dongle_service_fail, Toast.LENGTH_SHORT).show();

                    hasData();
                }
            }
        }
    };

    /**
     * A Thread object can be started only once, so each ready broadcast (a reconnect after GATT
     * error 133 sends another) starts a new thread over the same work.
     */
    private void startSyncThread()
    {
        // The field is replaced before start, so the new thread and the acknowledgement paths use
        // the new object as their shared monitor.
        syncThread = new Thread(syncWork);
        syncThread.start();
    }

    /**
     * The current Thread object is the monitor for both sides: this thread waits on it, and
     * handleReceivedData or parseRunnable set dataAcknowledged and notify on it.
     */
    private Thread syncThread = new Thread();

    /**
     * Runs off the main thread. It picks packets by mode, then for each one waits three seconds,
     * writes it and blocks until it is acknowledged. When the loop ends, normally or after caught
     * errors, it finishes through hasData on the UI thread. An interrupt returns at once without
     * that call.
     */
    private final Runnable syncWork = new Runnable()
    {
        @Override
        public void run()
        {
            //
            // This thread writes each packet to the device and waits for its acknowledgement.
            //

            MainActivity activity = (MainActivity) requireActivity();

            WebServiceDO.CarElementDO car = activity.getSelectedCar();

            // The packet which will be written into the remote device.
            List<byte[]> packets = null;

            // Write mode: CarType is matched by exact double equality to pick an encoder. A null
            // car or an unmatched type leaves packets null, so nothing is written and the thread
            // goes straight to hasData.
            if(actionType == 0)
            {
                if(car != null)
                {
                    if (car.CarType == 4.0)
                    {
                        TirePacketEncoder4 tirePacket = new TirePacketEncoder4(car);
                        packets = tirePacket.buildPackets();
                    }
                    else if (car.CarType == 2.0)
                    {
                        TwoWheelFrameEncoder frameBuilder = new TwoWheelFrameEncoder(car);
                        packets = frameBuilder.buildTireFrames();
                    }
                    else if (car.CarType == 3.1)
                    {
                        ThreeWheelFrameEncoder frameBuilder = new ThreeWheelFrameEncoder(car);
                        packets = frameBuilder.buildTireFrames();
                    }
                    else if (car.CarType == 3.2)
                    {
                        TirePacketEncoder3 tirePacket = new TirePacketEncoder3(car);
                        packets = tirePacket.buildPackets();
                    }
                    else if (car.CarType == 6.1)
                    {
                        TirePacketEncoder6 tirePacket = new TirePacketEncoder6(car);
                        packets = tirePacket.buildPackets();
                    }
                    else if (car.CarType == 6.2)
                    {
                        TirePacketBuilder tirePacket = new TirePacketBuilder(car);
                        packets = tirePacket.buildPackets();
                    }
                    else if (car.CarType == 38.0)
                    {
                        MultiWheelFrameEncoder frameBuilder = new MultiWheelFrameEncoder(car);
                        packets = frameBuilder.buildTireFrames();
                    }
                    else
                    {
                        packets = null;
                        Log.e(TAG, "Car type does not matched");
                    }
                }
            }
            else
            {
                // Read mode resets the parse state and creates a fresh parser whose setup packets
                // are written; the replies are collected by handleReceivedData.
                dataParsed = false;
                profileData.clear();
                dongleReader = new CarDataParser(requireContext());
                packets = dongleReader.createInitPackets();
            }

            if(packets != null)
            {
                for(byte[] packet : packets)
                {
                    try
                    {
                        // Wait before writing the next packet
                        Thread.sleep(3 * 1000);

                        // write the data to the target
                        writeData(packet);

                        // wait for data transfer finished.
                        synchronized(syncThread)
                        {
                            // The flag, not the notify, decides: an acknowledgement that arrives
                            // before the wait starts is still seen, and a spurious wakeup goes
                            // back to waiting.
                            while(!dataAcknowledged)
                            {
                                syncThread.wait();
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        Log.i(TAG, "", e);
                        return;
                    }
                    catch (Exception e)
                    {
                        Log.e(TAG, "", e);

                        if (getActivity() != null)
                        {
                            // run on UI thread to show the error message
                            requireActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Toast
                                        .makeText(
                                            getContext(),
                                            R.string.voice_dongle_service_fail,
                                            Toast.LENGTH_SHORT)
                                        .show();
                                }
                            });
                        }
                    }
                }
            }

            // The thread can outlive the page; without a live activity the final teardown is
            // skipped.
            if (getActivity() != null && !getActivity().isFinishing())
            {
                // run on UI thread to finish the process
                requireActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hasData();
                    }
                });
            }
        }
    };

    /**
     * Returns false for the failure value or a short read-mode notification, which makes the
     * receiver end the session. Otherwise it acknowledges the packet in write mode, or buffers the
     * frame and reschedules parsing in read mode.
     */
    private boolean handleReceivedData(byte[] data)
    {
        if (Arrays.equals(data, BleUuids.failureNotifyValue))
        {
            // This value is treated as a failure
            return false;
        }

        if(actionType == 0)
        {
            // In write mode any notification other than the failure value acknowledges the
            // current packet. Its content is not checked.
            synchronized(syncThread)
            {
                dataAcknowledged = true;
                syncThread.notifyAll();
            }
        }
        else
        {
            if (data.length < 12)
            {
                // Incomplete data
                return false;
            }

            // Another packet received
            handler.removeCallbacks(parseRunnable);

            // Only frames exactly 12 bytes long with 0x55 first are kept. A 10-byte notification
            // already failed above, while a 20-byte one passes the length check and restarts the
            // timer but is not stored.
            if (data[0] == (byte) 0x55 && data.length == 12)
            {
                profileData.add(data);
            }

            // Give extra time to receive the data.
            // The Runnable would be executed only if no new received call.
            handler.postDelayed(parseRunnable, 2 * 1000);
        }

        // In read mode parsing runs two seconds after the last accepted notification: frames at 0,
        // 0.5 and 1 s leave a single parse that runs at 3 s.
        return true;
    }

    /**
     * Runs once notifications have been quiet for two seconds. No stored frame means the device
     * sent no profile, and a parser exception counts as failure; either way the session ends
     * through hasData. Otherwise the car is saved and selected, dataParsed is set and the waiting
     * sync thread is released.
     */
    private final Runnable parseRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(profileData.isEmpty())
            {
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    // run on UI thread to finish the process
                    requireActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(
                                getContext(), R.string.voice_dongle_no_profile_exists, Toast.LENGTH_LONG)
                                .show();
                        }
                    });

                    hasData();
                }

                return;
            }

            try
            {
                // Parse the received profile and save it as the selected car
                WebServiceDO.CarElementDO carElement = dongleReader.buildCarElement(profileData);
                ((MainActivity) requireActivity()).saveCar(carElement);
                ((MainActivity) requireActivity()).setSelectedCar(carElement);
            }
            catch (RuntimeException e)
            {
                Log.w(TAG, "Dongle data parsing error", e);

                if (getActivity() != null && !getActivity().isFinishing())
                {
                    // run on UI thread to finish the process
                    requireActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast
                                .makeText(
                                    getContext(),
                                    R.string.voice_dongle_service_fail,
                                    Toast.LENGTH_SHORT)
                                .show();
                        }
                    });

                    hasData();
                }

                return;
            }

            // Set before the acknowledgement, so when the sync thread finishes and hasData runs,
            // the extra pop and car selection take place.
            dataParsed = true;

            // notify the data to the write thread
            synchronized(syncThread)
            {
                dataAcknowledged = true;
                syncThread.notifyAll();
            }
        }
    };

    /**
     * Clears the acknowledgement first so the wait that follows cannot be satisfied by the
     * previous packet's reply. It writes only when the sensor service and write characteristic
     * exist. With a null packet or a missing service or characteristic nothing is sent and the
     * flag stays false, so the sync thread waits until it is acknowledged or interrupted.
     */
    private void writeData(byte[] data)
    {
        dataAcknowledged = false;

        if (data != null)
        {
            BluetoothGattService service = bleService.getGattService(UUID.fromString(BleUuids.sensorServiceUuid));

            if(service != null)
            {
                BluetoothGattCharacteristic character = service.getCharacteristic(UUID.fromString(BleUuids.writeServiceUuid));

                if (character == null)
                {
                    Log.e(TAG, "Cannot not find service.");
                    return;
                }

                character.setValue(data);

            	// WRITE_TYPE_DEFAULT asks for a write with a response from the device.
            	character.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            	bleService.writeCharacteristic(character);
            }
        }
    }

    /**
     * Single entry point for starting and stopping scans on both API paths. With Bluetooth off it
     * drops any scan state and asks the activity to enable Bluetooth instead. Starting clears the
     * list and schedules a stop after 10 seconds; a request that matches the current state does
     * nothing.
     */
    private void setScanning(boolean scanning)
    {
        if (!BleHelper.isBluetoothEnabled())
        {
            if(this.scanning)
            {
                this.scanning = false;
                progressBar.hide();
            }

            // Request the mobile device to enable the bluetooth capability.
            ((MainActivity) requireActivity()).requestBluetoothEnable(801);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if(scanCallback == null)
            {
                scanCallback = new ScanCallback()
                {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result)
                    {
                        BluetoothDevice device = result.getDevice();

                        // Only LE-only devices pass; dual-mode devices report DEVICE_TYPE_DUAL and
                        // are skipped.
                        if(device.getType() != BluetoothDevice.DEVICE_TYPE_LE)
                        {
                            return;
                        }

                        String deviceName = device.getName();

                        // Devices are listed only when their name begins with TPMS_.
                        if(!TextUtils.isEmpty(deviceName) && deviceName.startsWith("TPMS_"))
                        {
                            deviceAdapter.addDevice(device);
                        }
                    }

                    @Override
                    public void onBatchScanResults(List<ScanResult> results)
                    {
                    }

                    @Override
                    public void onScanFailed(int errorCode)
                    {
                        Log.e(TAG, "BLE Scan failed, ErrorCode=" + errorCode);
                    }
                };
            }

            if(scanning)
            {
                if(!this.scanning)
                {
                    this.scanning = true;
                    // Stop scanning after 10 seconds
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The timer can fire after the scan was already stopped by a tap, so
                            // it checks the flag first.
                            if(VoiceControllerFragment.this.scanning)
                            {
                                setScanning(false);
                            }
                        }
                    }, 10000);
                    deviceAdapter.clear();
                    bluetoothLeScanner.startScan(scanCallback);
                    Toast.makeText(requireContext(), R.string.search_voice_dongle, Toast.LENGTH_SHORT).show();
                    progressBar.show();
                }
            }
            else
            {
                if(this.scanning)
                {
                    this.scanning = false;
                    bluetoothLeScanner.stopScan(scanCallback);
                    progressBar.hide();
                }
            }
        }
        else
        {
            if(leScanCallback == null)
            {
                leScanCallback = new BluetoothAdapter.LeScanCallback()
                {
                    @Override
                    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord)
                    {
                        final String deviceName = device.getName();
                        // Adapter changes are posted to the UI thread because onLeScan is not
                        // guaranteed to arrive there.
                        requireActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if(!TextUtils.isEmpty(deviceName) && deviceName.startsWith("TPMS_"))
                                {
                                    deviceAdapter.addDevice(device);
                                }
                            }
                        });
                    }
                };
            }

            if(scanning)
            {
                if(!this.scanning)
                {
                    this.scanning = true;

                    // Stop scanning after 10 seconds
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setScanning(false);
                        }
                    }, 10000);
                    deviceAdapter.clear();
                    bluetoothAdapter.startLeScan(leScanCallback);

                    Toast.makeText(requireContext(), R.string.search_voice_dongle, Toast.LENGTH_SHORT).show();
                    progressBar.show();
                }
            }
            else
            {
                if(this.scanning)
                {
                    this.scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    progressBar.hide();
                }
            }
        }
    }

    /**
     * Pairs with the orientation lock set in createContentView.
     */
    @Override
    public void onPause()
    {
        // Reset the requested orientation
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    /**
     * Reuses one dialog across connection attempts and only builds it on first use.
     */
    private void showProgressDialog()
    {
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(requireContext());

            // show the progress dialog for showing the progress of the process
            progressDialog.setTitle(requireContext().getString(R.string.note_title));
            progressDialog.setMessage(requireContext().getString(R.string.voice_dongle_sync));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        progressDialog.show();
    }

    /**
     * Ends the session. The sync thread is interrupted because no acknowledgement can arrive once
     * the service is released. The receiver and binding are dropped only while bleService is set,
     * and pending handler work is removed so no delayed connect, retry or parse runs after the
     * page closes. Always returns true.
     */
    @Override
    protected boolean hasData()
    {
        // dismiss the progress dialog
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }

        // Connection was disconnected, thread will never get the data back.
        if (syncThread.isAlive())
        {
            syncThread.interrupt();
        }

        if(bleService != null)
        {
            requireActivity().unregisterReceiver(gattReceiver);
            requireActivity().unbindService(serviceConnection);
            bleService = null;
        }

        // Stops a scan that is still running; it does nothing when none is.
        setScanning(false);

        // Remove all pending callbacks
        handler.removeCallbacksAndMessages(null);

        // Leaves this page; after a read that saved a profile a second pop follows and the saved
        // car is selected.
        popBackStackSafely();

        if(dataParsed)
        {
            // 繼續將本頁關閉
            popBackStackSafely();

            // 選擇目前登錄的車型
            ((MainActivity) requireActivity()).selectCar(((MainActivity) requireActivity()).getSelectedCar());
        }

        return true;
    }
}
