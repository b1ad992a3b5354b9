/*
 * Wraps the default SharedPreferences in a process-wide singleton that stores login details, car
 * lists, the monitored car, alarm text, flags and per-sensor signal data, most of it as Gson JSON.
 * The Login_Mode value steers car data, monitor data and the record interval. When it is "offline"
 * they use OffLine-prefixed keys, otherwise the plain keys, so setLoginMode must run before the
 * matching reads and writes. getInstance must be called with a Context before any instance method,
 * because it sets the shared preferences field.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import tpms.sensor.signal.data.CarSignalSource.CarSignalData;

public class PreferenceStore {
	private static PreferenceStore instance;
	private static SharedPreferences preferences;
	private static Gson gson = new Gson();

	/**
	 * Only the first call's Context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static synchronized PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore();
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		return instance;
	}

	public void saveOfflineCarData(CarDO carData) {
		if (gson == null) {
			gson = new Gson();
		}
		String json = gson.toJson(carData);
		Editor editor = preferences.edit();
		editor.putString("OffLine_CAR_DATA", json);
		editor.apply();
	}

	public void clearMemberInfo() {
		Editor editor = preferences.edit();
		editor.remove("MEMBER_ID");
		editor.remove("MEMBER_TOKEN");
		editor.remove("MEMBER_EMAIL");
		editor.apply();
	}

	/**
	 * The stored JSON, which is null when the key is missing, goes to WebServiceJsonParser. Any
	 * exception it throws is printed and returned as null.
	 */
	public CarDO getCarData() {
		try {
			String json = "";
			if ("offline".equals(preferences.getString("Login_Mode", null))) {
				json = preferences.getString("OffLine_CAR_DATA", null);
			} else {
				json = preferences.getString("CAR_DATA", null);
			}
			return new WebServiceJsonParser().parseCarDO(json);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public String getMemberEmail() {
		return preferences.getString("MEMBER_EMAIL", null);
	}

	public String getLoginMode() {
		return preferences.getString("Login_Mode", "");
	}

	/**
	 * The web service's host (and port), as "127.0.0.1:8080"; empty keeps the built-in address.
	 */
	public String getServiceHost() {
		return preferences.getString("SERVICE_HOST", "");
	}

	public String getMemberId() {
		return preferences.getString("MEMBER_ID", null);
	}

	public void setMemberId(String memberId) {
		Editor editor = preferences.edit();
		editor.putString("MEMBER_ID", memberId);
		editor.apply();
	}

	public void setMemberToken(String memberToken) {
		Editor editor = preferences.edit();
		editor.putString("MEMBER_TOKEN", memberToken);
		editor.apply();
	}

	public CarDO getOfflineCarData() {
		try {
			String json = preferences.getString("OffLine_CAR_DATA", null);
			return new WebServiceJsonParser().parseCarDO(json);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public int getRecordInterval() {
		// Both modes fall back to 1440 when their key is missing.
		int interval = 1440;
		if ("offline".equals(preferences.getString("Login_Mode", ""))) {
			interval = preferences.getInt("OffLineRECORD_INTERVAL", 1440);
		} else {
			interval = preferences.getInt("RECORD_INTERVAL", 1440);
		}
		return interval;
	}

	public int getScanTimer() {
		return preferences.getInt("SCAN_TIMER", 0);
	}

	/**
	 * Adds 300 to the stored scan timer, wrapping to 0 once it passes 2000.
	 *
	 * @return the stored timer value
	 */
	public int incrementScanTimer() {
		// Starting from 0, the stored values run 300, 600 and so on up to 1800. The next step
		// gives 2100, which exceeds 2000 and resets to 0, so 2100 itself is never stored.
		int timer = preferences.getInt("SCAN_TIMER", 0);
		timer += 300;
		if (timer > 2000) {
			timer = 0;
		}
		Editor editor = preferences.edit();
		editor.putInt("SCAN_TIMER", timer);
		editor.apply();
		return timer;
	}

	public void setMemberEmail(String memberEmail) {
		Editor editor = preferences.edit();
		editor.putString("MEMBER_EMAIL", memberEmail);
		editor.apply();
	}

	public void setFlag(String key) {
		Editor editor = preferences.edit();
		editor.putBoolean(key, true);
		editor.apply();
	}

	public void setLoginMode(String mode) {
		Editor editor = preferences.edit();
		editor.putString("Login_Mode", mode);
		editor.apply();
	}

	public String getMemberToken() {
		return preferences.getString("MEMBER_TOKEN", null);
	}

	public CarElementDO getMonitorCarElement() {
		try {
			if (preferences.getString("Login_Mode", "").equals("offline")) {
				String json = preferences.getString("OffLine_MONITOR_CAR_DATA", null);
				return new WebServiceJsonParser().parseCarElementDO(json);
			} else {
				String json = preferences.getString("MONITOR_CAR_DATA", null);
				return new WebServiceJsonParser().parseCarElementDO(json);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void saveCarData(CarDO carData) {
		if (gson == null) {
			gson = new Gson();
		}
		String json = gson.toJson(carData);
		Editor editor = preferences.edit();
		if ("offline".equals(preferences.getString("Login_Mode", null))) {
			editor.putString("OffLine_CAR_DATA", json);
		} else {
			editor.putString("CAR_DATA", json);
		}
		editor.apply();
	}

	/**
	 * Alarm text is kept under "Alarm-" followed by the key, and a missing entry reads as an empty
	 * string.
	 */
	public String getAlarm(String key) {
		return preferences.getString("Alarm-" + key, "");
	}

	public void removeKey(String key) {
		Editor editor = preferences.edit();
		editor.remove(key);
		editor.apply();
	}

	/**
	 * Unlike clearMemberInfo, this also drops the online car data and monitor data, but the
	 * OffLine keys stay.
	 */
	public void clearLoginData() {
		Editor editor = preferences.edit();
		editor.remove("MEMBER_ID");
		editor.remove("MEMBER_TOKEN");
		editor.remove("MEMBER_EMAIL");
		editor.remove("CAR_DATA");
		editor.remove("MONITOR_CAR_DATA");
		editor.apply();
	}

	public void saveRecordInterval(int interval) {
		Editor editor = preferences.edit();
		if ("offline".equals(preferences.getString("Login_Mode", null))) {
			editor.putInt("OffLineRECORD_INTERVAL", interval);
		} else {
			editor.putInt("RECORD_INTERVAL", interval);
		}
		editor.apply();
	}

	/**
	 * Resets IsStatusNormal and TimeInMillion on the caller's own tire objects before saving, so
	 * the caller also sees those changes. A non-null element needs a non-null TireList, and a null
	 * element is stored as the JSON text "null".
	 */
	public void saveMonitorCarData(CarElementDO carElement) {
		if (carElement != null) {
			for (TireElementDO tireElement : carElement.TireList) {
				tireElement.IsStatusNormal = false;
				tireElement.TimeInMillion = 0;
			}
		}
		String json = gson.toJson(carElement);
		Editor editor = preferences.edit();
		if (preferences.getString("Login_Mode", "").equals("offline")) {
			editor.putString("OffLine_MONITOR_CAR_DATA", json);
		} else {
			editor.putString("MONITOR_CAR_DATA", json);
		}
		editor.apply();
	}

	/**
	 * Reads the list for the current mode, appends the car, stamps DataVersion with the current
	 * time in milliseconds and saves the list back through saveCarData, which picks the same key.
	 * Any exception along the way is printed, and nothing is saved.
	 */
	public void appendCarElement(CarElementDO carElement) {
		try {
			long timespan = System.currentTimeMillis();
			if ("offline".equals(preferences.getString("Login_Mode", null))) {
				String json = preferences.getString("OffLine_CAR_DATA", null);
				CarDO carData = new WebServiceJsonParser().parseCarDO(json);
				carData.ResponseData.CarList.add(carElement);
				carData.ResponseData.DataVersion = timespan;
				saveCarData(carData);
			} else {
				String json = preferences.getString("CAR_DATA", null);
				CarDO carData = new WebServiceJsonParser().parseCarDO(json);
				carData.ResponseData.CarList.add(carElement);
				carData.ResponseData.DataVersion = timespan;
				saveCarData(carData);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads back what saveObject wrote under a serial number; a missing key or malformed JSON
	 * gives null.
	 */
	public CarSignalData getObject(String key) {
		String json = preferences.getString(key, null);
		if (json != null) {
			try {
				return gson.fromJson(json, CarSignalData.class);
			} catch (JsonSyntaxException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Counts offline cars whatever the current login mode is; any failure gives 0.
	 */
	public int getOfflineCarCount() {
		try {
			String json = preferences.getString("OffLine_CAR_DATA", null);
			CarDO carData = new WebServiceJsonParser().parseCarDO(json);
			return carData.ResponseData.CarList.size();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public void saveAlarm(String key, String message) {
		Editor editor = preferences.edit();
		editor.putString("Alarm-" + key, message);
		editor.apply();
	}

	public boolean getFlag(String key) {
		if (preferences == null) {
			return false;
		} else {
			return preferences.getBoolean(key, false);
		}
	}

	public void saveObject(CarSignalData signalData) {
		if (gson == null) {
			gson = new Gson();
		}
		if (signalData == null) {
			return;
		}
		// stored under the sensor's serial number
		Editor editor = preferences.edit();
		// A second save for the same serial number replaces the first.
		editor.putString(signalData.serialNumber, gson.toJson(signalData));
		editor.apply();

	}

}
