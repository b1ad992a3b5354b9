/*
 * Ranges beacons in three regions, turns each reading's ids into a tire mark id, temperature,
 * pressure and battery flag, and broadcasts them on one reused intent. onCreate() sets up the
 * parser, foreground notification, range notifier and speech engine, then binds the beacon
 * manager; onBeaconServiceConnect() registers the notifier and starts ranging, and onDestroy()
 * undoes both. Each ranged beacon goes through recordTirePressureData(), which keeps the last
 * temperature per device group and the last pressure per mark id, asks TireAlertUtils whether to
 * alert, and for matched readings of a monitored car saves the record and appends it to Log.csv.
 * onStartCommand() can put a sensor id with an end time into the map exposed by getExpiryTimes().
 */
package com.elsalia.tpms.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.elsalia.tpms.utility.AlarmScheduler;
import com.elsalia.tpms.utility.NotificationFactory;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireAlertUtils;
import com.elsalia.tpms.utility.WebServiceDO;

import tpms.sensor.signal.data.CarSignalSource;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;

/**
 * Foreground service that ranges three sensor regions and broadcasts each decoded reading as a
 * "com.elsalia.broadcast" intent. Ranging starts in onBeaconServiceConnect(), once the beacon manager is connected.
 */
public class ServiceScan extends Service implements org.altbeacon.beacon.BeaconConsumer{
	
	private BeaconManager beaconManager;
	private org.altbeacon.beacon.RangeNotifier notifier;
	/**
	 * Last pressure per lower-case mark id, passed to the alert check as the previous value; only
	 * matched readings update it.
	 */
	private HashMap<String, Float> previousPreasureList = new HashMap<String, Float>();
	/**
	 * Last reported temperature string per hex device group id, reused when a reading carries the
	 * low-battery code instead of a temperature.
	 */
	private HashMap<String, String> previousTempList = new HashMap<String, String>();
	/**
	 * One intent is reused for every broadcast, so an extra set by an earlier reading stays on it
	 * until a later reading overwrites it.
	 */
	private Intent intent;
	/**
	 * Sensor id to end time in epoch milliseconds, filled by onStartCommand().
	 */
	private HashMap<String, Long> decompressionIgnoresTimeMap = new HashMap<String, Long>();
	/**
	 * Its pending callbacks and messages are all removed in onDestroy().
	 */
	private Handler handler = new Handler();
	// Ranging regions, one per sensor type
	private static final org.altbeacon.beacon.Region tpmsRegionOne = new org.altbeacon.beacon.Region("9e0271ef-281c-4089-baf1-491e22f52cfd", org.altbeacon.beacon.Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a66"),  null, null);
	private static final org.altbeacon.beacon.Region tpmsRegionTwo = new org.altbeacon.beacon.Region("a26f546b-30fb-4210-ab97-870c5b116213", org.altbeacon.beacon.Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a67"),  null, null);
	private static final org.altbeacon.beacon.Region tpmsRegionThree = new org.altbeacon.beacon.Region("fa8864a2-dae3-4d87-b85c-4df95b1c115d", org.altbeacon.beacon.Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a6a"),  null, null);
	private TextToSpeech tts;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		beaconManager = BeaconManager.getInstanceForApplication(this);
		
		// Replace the default parser with the sensor layout
		if(!beaconManager.getBeaconParsers().isEmpty()){
			// The parsers are replaced only when the first one is not the parser named here; an
			// empty list is left empty.
			if(beaconManager.getBeaconParsers().get(0).getIdentifier().equals("Elsalia") == false){
				beaconManager.getBeaconParsers().clear();
				// The layout reads identifiers at bytes 4-19, 20-21 and 22-23 and the power byte
				// at 24; getId2() and getId3() below read the two 2-byte identifiers.
				beaconManager.getBeaconParsers().add(new BeaconParser("Elsalia").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
			}
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The alert channel that TireAlertUtils posts to and SettingFragment opens.
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(NotificationFactory.createAlarmChannel(this));
			Notification notification = NotificationFactory.buildForegroundNotification(this);
			// The same id 811 is used here and in onStartCommand(), so every startForeground()
			// call refers to one notification.
			beaconManager.enableForegroundServiceScanning(notification, 811);
			startForeground(811, notification);
		}
		
		// Ranging is not started here; onBeaconServiceConnect() starts it after this bind connects.
		beaconManager.bind(this);
		
		// The notifier is assigned after bind() but must exist before onBeaconServiceConnect()
		// registers it.
		notifier = new org.altbeacon.beacon.RangeNotifier() {
			
			@Override
			public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, org.altbeacon.beacon.Region region) {
				
				for (org.altbeacon.beacon.Beacon beacon : beacons) {
					// The try is inside the loop, so a beacon whose ids fail to convert is logged
					// and the remaining beacons are still processed.
					try {
						
						String regionId = region.getUniqueId();
						int majorId;
						int minorId;
						
						// Both ids come from 2-byte fields, so they fit in 0 to 65535.
						majorId  = beacon.getId2().toInt();
						minorId  = beacon.getId3().toInt();						
						
						recordTirePressureData(regionId, majorId, minorId, beacon.getRssi());
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		};
		
		intent = new Intent("com.elsalia.broadcast");
		
		// Prefers the device locale and falls back to English when its data is missing or
		// unsupported; if the chosen language still fails, only an error is logged.
		tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				try {
					
					if (status == TextToSpeech.SUCCESS)
					{
						int result = tts.isLanguageAvailable(Locale.getDefault());
						
						if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
							result = tts.setLanguage(Locale.ENGLISH);
						}
						else {
							result = tts.setLanguage(Locale.getDefault());
						}
						
						if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
							Log.e("ServiceScan", "TTS - This Language is not supported");
						}
					}
					else {
						Log.w("ServiceScan", "TTS - Initilization Failed! Status=" + status);
					}
				}
				catch (Exception ex) {
					Log.e("ServiceScan", "TTS - Initilization Failed!", ex);
				}
			}
		});
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground() is repeated on every start command with the same id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(811, NotificationFactory.buildForegroundNotification(this));
		}
		
		if (intent != null) {
			if (intent.hasExtra("com.elsalia.broadcast.data.sensor.id")) {
				String id = intent.getStringExtra("com.elsalia.broadcast.data.sensor.id");
				
				if (!TextUtils.isEmpty(id)) {
					// 1000 * 60 * 10 is 600000 ms, so the end time is ten minutes after this call;
					// a repeated id replaces its earlier end time.
					long endTime = System.currentTimeMillis() + 1000 * 60 * 10;
					
					this.decompressionIgnoresTimeMap.put(id, endTime);					
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		try	{
			// A RemoteException from any stop skips the stops after it, but the notifier is still
			// removed and the manager unbound below.
			beaconManager.stopRangingBeaconsInRegion(tpmsRegionOne);
			beaconManager.stopRangingBeaconsInRegion(tpmsRegionTwo);
			beaconManager.stopRangingBeaconsInRegion(tpmsRegionThree);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
		
		beaconManager.removeRangeNotifier(notifier);
		beaconManager.unbind(this);
		
		if (tts != null) {
			tts.stop();
			tts.shutdown();
		}
		
		handler.removeCallbacksAndMessages(null);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		if (notificationManager != null) {
			// cancelAll() removes every notification this app has posted, alerts included.
			notificationManager.cancelAll();
		}
		
		AlarmScheduler.cancelDailyAlarm(this);
		
		super.onDestroy();
	}
	
	public Handler getHandler() {
		return handler;
	}
	
	/**
	 * Returns the live map, not a copy, so changes made through it change the service's state.
	 */
	public HashMap<String, Long> getExpiryTimes() {
		return decompressionIgnoresTimeMap;
	}

	@Override
	public void onBeaconServiceConnect() {
		// The notifier is registered before ranging starts, so the first ranging results have a
		// receiver.
		beaconManager.addRangeNotifier(notifier);
		
		try {
			beaconManager.startRangingBeaconsInRegion(tpmsRegionOne);
			beaconManager.startRangingBeaconsInRegion(tpmsRegionTwo);
			beaconManager.startRangingBeaconsInRegion(tpmsRegionThree);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(android.content.Intent intent) {
		
		return null;
	}
	
	private static boolean readBit6FromByte(byte byteValue) {
		// Tests bit 6 with the mask 0b01000000 (0x40): 0xCA gives true, 0x8A gives false.
		return (byteValue & 0xff & Integer.parseInt("01000000", 2)) > 0;
	}
	
	// Value of the lower six bits
	private static int readLowSixBits(byte b) {
		int result = 0;
		// OR-ing 256 and dropping the first character gives exactly eight binary digits with
		// leading zeros kept; the parse then drops the top two. For 0x8A, 110001010 becomes
		// 10001010, then 001010, which is 10.
		String bin = Integer.toBinaryString(b & 255 | 256).substring(1);
		
		result = (int)(Long.parseLong("00" + bin.substring(2), 2));
		
		return result;
	}
	
	// Adds bit 8 to the unsigned byte value when requested
	private static int readUnsignedWithBit8(boolean isBit8, byte b) {
		// With bit 8 requested and byte 0x64 the result is 100 + 256 = 356, which becomes pressure
		// 890.0 below; without it the result is 100.
		return isBit8 ? b & 0xFF | Integer.parseInt("100000000", 2) : b & 0xFF;
	}
	
	// Decodes temperature, pressure and battery state from the beacon ids and broadcasts them
	private void recordTirePressureData(String regionId, int majorId, int minorId, int rssi) {
		int t;
		double p;
		boolean isLowBattery;
		
		String preasureStr = "0";
		String tempatureStr = "0";
		String batteryLoweString = "B";
		String recordString;
		
		byte[] minorBytes;
		String currentTime, markId, deviceGroupId;
		
		// Big-endian, so only [2] and [3] carry data here. minorId 0x8A64 gives [2]=0x8A and [3]=0x64.
		minorBytes = ByteBuffer.allocate(4).putInt(minorId).array();
		
		currentTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();
		// majorId is at most 0xFFFF, so its hex form has one to four digits and the padding length
		// never goes negative.
		deviceGroupId = Integer.toHexString(majorId);
		// The bit-7 digit of minorBytes[2] comes first, then the group id padded to four hex
		// digits: majorId 0x1A3 with minor byte 0x8A gives 101a3.
		markId = getBit7String(minorBytes[2]) + "0000".substring(0, 4 - deviceGroupId.length()) + deviceGroupId;
		
		if(regionId.equals("9e0271ef-281c-4089-baf1-491e22f52cfd") == true) 
		{
			// Bit 7 is removed, leaving 0 to 127, and 40 is subtracted: 0x8A gives 10 - 40 = -30,
			// so t runs from -40 to 87.
			if ((minorBytes[2] & 0xFF) >= 128) {
				t = ((minorBytes[2] & 0xFF) - 128);
				
				t = t - 40;
			}
			else {
				t = (minorBytes[2] & 0xFF) - 40;
			}
			
			double rawPressure = minorBytes[3] & 0xFF;
			
			// The raw low byte times 2.5: 0x64 gives 250.0.
			p = rawPressure * 2.5;
			
			preasureStr = String.valueOf(p);
			
			if (t == 86) {
				tempatureStr = "86";
				
				previousTempList.put(deviceGroupId, "86");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else if (t == 87) {
				// 87 marks low battery: the temperature sent is the last one stored for this
				// device group, or 0 when none is stored, and the map is left unchanged.
				tempatureStr = previousTempList.get(deviceGroupId);
				
				tempatureStr = tempatureStr != null ? tempatureStr : "0";
				
				batteryLoweString = "B";
				isLowBattery = true;
			}
			else if (t > 87) {
				tempatureStr = "85";
				
				previousTempList.put(deviceGroupId, "85");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else {
				tempatureStr = String.valueOf(t);
				
				previousTempList.put(deviceGroupId, tempatureStr);
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			
			// Tells receivers which decoding was used; the unknown-region branch sets none, so the
			// previous value stays on the intent.
			intent.putExtra("com.elsalia.broadcast.data.trie.type", 1);
		}
		else if(regionId.equals("a26f546b-30fb-4210-ab97-870c5b116213") == true) {
			// Low six bits times 2 minus 40, so t is even and runs from -40 to 86; bit 6 of the
			// same byte becomes bit 8 of the raw pressure. 0x8A with 0x64 gives t = -20 and p =
			// 250.0.
			t = readLowSixBits(minorBytes[2]) * 2 - 40;
			p = readUnsignedWithBit8(readBit6FromByte(minorBytes[2]), minorBytes[3]) * 2.5;
			
			preasureStr = String.valueOf(p);
			
			
			// 84 is reported as is, 86 marks low battery with the last stored temperature, values
			// up to 82 are reported, and any other value becomes 82.
			if (t == 84) {
				tempatureStr = "84";
				
				previousTempList.put(deviceGroupId, "84");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else if (t == 86) {
				tempatureStr = previousTempList.get(deviceGroupId);
				
				tempatureStr = tempatureStr != null ? tempatureStr : "0";
				batteryLoweString = "B";
				isLowBattery = true;
			}
			else if (t <= 82) {
				tempatureStr = String.valueOf(t);
				
				previousTempList.put(deviceGroupId, String.valueOf(t));
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else {
				tempatureStr = "82";
				
				previousTempList.put(deviceGroupId, "82");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			
			intent.putExtra("com.elsalia.broadcast.data.trie.type", 2);
		}
		else if(regionId.equals("fa8864a2-dae3-4d87-b85c-4df95b1c115d") == true) {
			// Step of 3 instead of 2: 0x8A gives 10 * 3 - 40 = -10, with a range of -40 to 149;
			// 146 is reported as is, 149 marks low battery, and values above 143 otherwise become
			// 143.
			t = readLowSixBits(minorBytes[2]) * 3 - 40;
			p = readUnsignedWithBit8(readBit6FromByte(minorBytes[2]), minorBytes[3]) * 2.5;
			
			preasureStr = String.valueOf(p);
			
			if (t == 146) {
				tempatureStr = "146";
				
				previousTempList.put(deviceGroupId, "146");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else if (t == 149) {
				tempatureStr = previousTempList.get(deviceGroupId);
				
				tempatureStr = tempatureStr != null ? tempatureStr : "0";
				batteryLoweString = "B";
				isLowBattery = true;
			}
			else if (t <= 143) {
				tempatureStr = String.valueOf(t);
				
				previousTempList.put(deviceGroupId, String.valueOf(t));
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			else {
				tempatureStr = "143";
				
				previousTempList.put(deviceGroupId, "143");
				
				batteryLoweString = "0";
				isLowBattery = false;
			}
			
			intent.putExtra("com.elsalia.broadcast.data.trie.type", 3);
		}
		else {
			// An unknown region leaves temperature and pressure at 0 and only sets the battery
			// flag.
			batteryLoweString = "0";
			isLowBattery = false;
		}
		
		// The mark id is sent upper-case, but the pressure map below keys on its original
		// lower-case form.
		intent.putExtra("com.elsalia.broadcast.data.marjor", markId.toUpperCase());
		intent.putExtra("com.elsalia.broadcast.data.temperature", tempatureStr);
		intent.putExtra("com.elsalia.broadcast.data.rssi", rssi);
		intent.putExtra("com.elsalia.broadcast.data.preasure", preasureStr);
		intent.putExtra("com.elsalia.broadcast.data.time", System.currentTimeMillis());
		intent.putExtra("com.elsalia.broadcast.data.battery", isLowBattery);
		
		PreferenceStore store = PreferenceStore.getInstance(this);
		WebServiceDO.CarElementDO monitorCar = store.getMonitorCarElement();
		CarSignalSource.CarSignalData currentRecord = buildRecord(markId.toUpperCase(), tempatureStr, preasureStr, isLowBattery, rssi);
		
		// Pressure of the last matched reading for this mark id, or null for the first one; read
		// before the map is updated.
		Float previousPressure = previousPreasureList.get(markId);
		float currentPressure = Float.valueOf(preasureStr);
		
		TireAlertUtils.AlertResult alertResult = TireAlertUtils.evaluateTire(this, tts, monitorCar, currentRecord, previousPressure, isLowBattery);
		
		// An unmatched reading is broadcast with only the raw record added; its status and
		// decompression extras keep what earlier readings set, and nothing is saved, logged or
		// stored as previous pressure.
		if (alertResult.getMatched() == false) {
			recordString = MessageFormat.format("{0},{1},{2},{3},{4}", currentTime, markId, tempatureStr, preasureStr, batteryLoweString);
			
			intent.putExtra("com.elsalia.broadcast.data.raw", recordString);
			
			sendBroadcast(intent);
			
			return;
		}
		
		if (alertResult.getNormal() == false) {
			intent.putExtra("com.elsalia.broadcast.data.status.error", true);
		}
		else {
			intent.putExtra("com.elsalia.broadcast.data.status.error", false);
		}
		
		// The flag comes from the alert result, while the start time is the one buildRecord()
		// carried over from the stored record.
		currentRecord.decompressing = alertResult.getDecompressing();
		
		// Clear the decompression state after ten minutes or when the pressure rises again
		if (currentRecord.decompressing == true) {
			// The first decompressing reading stores its start time. A later one clears the state
			// only if more than 600000 ms have passed and the result reports checked, or if
			// pressure rose by 30 or more since the last matched reading, such as 200.0 to 232.5.
			if (currentRecord.decompressionStartTime == 0) {
				currentRecord.decompressionStartTime = currentRecord.receivedTime;
			}
			else if ((System.currentTimeMillis() - currentRecord.decompressionStartTime) > 1000 * 60 * 10 && alertResult.getChecked() == true) {
				currentRecord.decompressing = false;
				currentRecord.decompressionStartTime = 0;
			}
			else if (previousPressure != null && (currentPressure - previousPressure >= 30)) {
				currentRecord.decompressing = false;
				currentRecord.decompressionStartTime = 0;
			}
		}
		
		previousPreasureList.put(markId, currentPressure);
		
		intent.putExtra("com.elsalia.broadcast.data.decompression.error", currentRecord.decompressing);
		
		// Fields are time, mark id, temperature, pressure and battery as 0 or B.
		recordString = MessageFormat.format("{0},{1},{2},{3},{4}", currentTime, markId, tempatureStr, preasureStr, batteryLoweString);
		
		intent.putExtra("com.elsalia.broadcast.data.raw", recordString);
		
		sendBroadcast(intent);
		
		// Reaching here means the reading matched, so saving and logging depend on a monitored car
		// being set.
		if (monitorCar != null && alertResult.getMatched() == true) {
			store.saveObject(currentRecord);
			
			appendLog(currentTime, markId, tempatureStr, preasureStr, batteryLoweString);
		}
	}
	
	private CarSignalSource.CarSignalData buildRecord(String markId, String temprature, String pressure, boolean lowBattery, int signal) {
		// CarSignalData is an inner class, so a CarSignalSource instance is created to build it.
		CarSignalSource.CarSignalData currentRecord = new CarSignalSource().new CarSignalData();
		
		currentRecord.serialNumber = markId;
		currentRecord.temperature = Float.valueOf(temprature);
		currentRecord.pressure = Float.valueOf(pressure);
		currentRecord.rssi = signal;
		currentRecord.lowBattery = lowBattery;
		currentRecord.receivedTime = System.currentTimeMillis();
		
		// The saved record for this mark id supplies the decompression flag and start time, so
		// that state carries over from the last saved reading.
		CarSignalSource.CarSignalData originRecord = PreferenceStore.getInstance(getApplicationContext()).getObject(markId);
		
		if (originRecord != null) {
			currentRecord.decompressing = originRecord.decompressing;
			currentRecord.decompressionStartTime = originRecord.decompressionStartTime;
		}
		
		return currentRecord;
	}
	
	public void setExpiryTimes(HashMap<String, Long> map) {
		// Replaces the map reference; onStartCommand() then writes into the given map.
		decompressionIgnoresTimeMap = map;
	}
	
	// Appends a record to Log.csv; if the file is missing only the header is written
	private void appendLog(String dateTime, String id, String t, String p, String b) {
		FileWriter writer = null;
		FileReader reader = null;
		
		try {
			// The reader is only opened to test that the file exists: when it is missing,
			// FileNotFoundException skips the record write and the catch creates the file with its
			// header.
			reader = new FileReader(this.getFilesDir().getAbsolutePath() + "/Log.csv");
			
			writer = new FileWriter(this.getFilesDir().getAbsolutePath() + "/Log.csv", true);
			
			// The id is written upper-case after a tab, and the line ends with the platform line
			// separator.
			writer.write(MessageFormat.format("{0},{1},{2},{3},{4}", dateTime, "\t" + id.toUpperCase(), t, p, b) + System.getProperty("line.separator"));
		}
		catch (FileNotFoundException ex) {
			try {
				FileWriter headerWriter = new FileWriter(this.getFilesDir().getAbsolutePath() + "/Log.csv", true);
				
				headerWriter.write(MessageFormat.format("{0},{1},{2},{3},{4}", "Date Time", "Id", "Tempature", "Pressure", "Battery") + System.getProperty("line.separator"));
				
				headerWriter.close();
			}
			catch (Exception ex1) {
				ex1.printStackTrace();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// Both streams are closed here, while the header writer closes itself in its own
			// catch.
			try {
				if (reader != null) {
					reader.close();
				}
				
				if (writer != null) {
					writer.close();
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private static String getBit7String(byte b) {
		// The signed shift carries bit 7 along, so the mask gives "1" for bytes 0x80 to 0xFF and
		// "0" otherwise.
		return String.valueOf((byte)((b >> 7) & 1));
	}
	
}
