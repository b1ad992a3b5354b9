/*
 * Hosts the tire-pressure screens: onCreate builds a BleHelper and asks WebServiceCaller for the
 * member's car list. CarDataHandler merges that answer with the stored copy, fills the sliding
 * menu and picks the first car. selectCar chooses a wheel fragment by CarType and showFragment
 * puts it in flContent, first stopping the outgoing fragment's updates. Sensor readings arrive as
 * "com.elsalia.broadcast" intents between onResume and onPause and are handed as CarSignalData
 * messages to whatever Handler a fragment set through setDataHandler. carData holds the car list
 * in memory; saveCarData and onDestroy store it in PreferenceStore and, unless login mode is
 * "offline", stamp DataVersion and sync it to the server.
 */
package com.elsalia.tpms.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.AlarmScheduler;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.BleHelper;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.ProgressDialogs;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import tpms.sensor.signal.data.CarSignalSource;
import app.ui.BaseSlidingActivity;

import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

/**
 * <p>
 * Class: MainActivity
 * </p>
 * <p>
 * the "main" activity
 * </p>
 */
public class MainActivity extends BaseSlidingActivity {

	/**
	 * Created in initBluetooth; if its construction or init() throws a RuntimeException, the exit
	 * dialog is shown instead.
	 */
	private BleHelper bleHelper = null;
	/**
	 * Receives each decoded sensor broadcast; set by fragments through setDataHandler, and while
	 * it is null readings are dropped.
	 */
	private Handler dataHandler = null;
	
	/**
	 * Null until initTts runs, which happens after the data check returns (request code 3) or when
	 * that check cannot be started; speak does nothing while it is null.
	 */
	private TextToSpeech tts = null;
	private LocationManager locationManager;
	private androidx.appcompat.app.AlertDialog locationDialog;
	/**
	 * Set to true on every location update.
	 */
	private boolean hasLocationFix;

	private androidx.appcompat.app.AlertDialog loadingDialog;
	/**
	 * Reset to false in onDestroy.
	 */
	public static boolean isActive = false;

	/**
	 * Created as a daemon timer (the true argument) so it does not keep the process alive;
	 * cancelled in onDestroy.
	 */
	private Timer timer = new Timer(true);

	/**
	 * In-memory car list, filled from PreferenceStore by CarDataHandler and null before that;
	 * putCarFirst catches the exception a null list causes, so nothing is saved then.
	 */
	private CarDO carData;

	/**
	 * Car whose fragment is shown; getSelectedCar falls back to the first stored car while this is
	 * null.
	 */
	private WebServiceDO.CarElementDO selectedCar;

	// ****************************************************************//
	// Activity Lifecycle //
	// ****************************************************************//

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// ADJUST_PAN pans the window instead of resizing it when the soft keyboard opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.activity_fragment_main);

		setToolbarVisible(true);
		setTitle("");
		setHomeButtonEnabled(false);
		// Swipe opening stays off here and in the back stack listener; the home button is the way
		// into the menu.
		slidingMenu.setSlidingEnabled(false);

		// Must exist before initBluetooth, which hands it to getCarList; onDestroy dismisses it if
		// still showing.
		loadingDialog = ProgressDialogs.createProgressDialog(this);

		// Read from the launching intent and passed to the menu; it is null if the extra is
		// absent.
		String loginMode = getIntent().getStringExtra("LoginMode");
		((MenuFragment) menuFragment).setLoginType(loginMode);

		initBluetooth();

		// Runs after every push or pop: clears title and settings listener, lets the new top
		// fragment react, then shows the menu icon at the root and the back arrow above it.
		getSupportFragmentManager().addOnBackStackChangedListener(new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				setTitle("");
				setSettingListener(null);
				// The cast requires each fragment placed in flContent to extend BaseFragment.
				BaseFragment f = (BaseFragment) getCurrentFragment();
				if (f != null) {
					f.onBackStackChanged();
					ImageButton homeIcon = (ImageButton) findViewById(R.id.ivHome);
					if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
						slidingMenu.setSlidingEnabled(false);
						setHomeButtonEnabled(false);
					} else {
						slidingMenu.setSlidingEnabled(false);
						homeIcon.setImageResource(R.drawable.btnstyle_nav_back);
						setHomeButtonEnabled(true);
					}
				}
			}
		});

		// Check the tts data.
		try {
			// The result comes back in onActivityResult with request code 3, which creates the
			// engine whatever the result code is.
			checkTtsData();
		} catch (ActivityNotFoundException e) {
			// No activity handles the tts data check, so create the engine directly.
			Log.w("MainActivity", "Select Text to speech does not support tts selection function, try to create directly.", e);
			this.initTts();
		} catch (SecurityException e) {
			// The tts data check may not be started on this device.
			Log.e("MainActivity", "Select Text to speech does not supported on this device.", e);
		}

	}

	@Override
	protected void onDestroy() {
		if (null != loadingDialog && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		// In online mode the list is saved only when both carData and a stored copy exist:
		// DataVersion is stamped with the current millis, stored, and the stored ResponseData is
		// uploaded as JSON with that same stamp. Offline mode saves carData as is.
		PreferenceStore p = PreferenceStore.getInstance(this);

		if (!p.getLoginMode().equals("offline")) {
			if (carData != null && p.getCarData() != null) {
				long timeStamp = System.currentTimeMillis();
				carData.ResponseData.DataVersion = timeStamp;
				p.saveCarData(carData);
				com.google.gson.Gson gson = new com.google.gson.Gson();
				WebServiceCaller ws = new WebServiceCaller();
				ws.syncAllCarSettings(this, null, p.getMemberEmail(), timeStamp, "0", gson.toJson(p.getCarData().ResponseData));
			}
		} else {
			p.saveCarData(carData);
		}

		// Release the text-to-speech engine.
		if (null != tts) {
			tts.stop();
			tts.shutdown();
		}
		// Reset so a spoken "all tires correct" does not carry over into a later launch.
		GlobalParams.sAllCorrectBlocked = false;

		// Remove Callback functions
		if (locationManager != null) {
			// Stops GPS callbacks so locationListener no longer writes to the action bar after the
			// activity is gone.
			locationManager.removeUpdates(locationListener);
		}

		if (timer != null) {
			timer.cancel();
		}

		isActive = false;

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the sliding menu on every configuration change, such as a rotation handled by the
		// activity.
		closeMenu();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A null adapter means the device has no Bluetooth; dismissing the dialog finishes and
		// ends the process. A disabled adapter instead starts the enable request, answered in
		// onActivityResult under code 801.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter == null) {
			androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.ble_not_enable_title);
			dialogBuilder.setMessage(R.string.ble_not_enable_message);
			dialogBuilder.setPositiveButton(android.R.string.ok, null);
			dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
					System.exit(0);
				}
			});
			dialogBuilder.show();
		} else if (!bluetoothAdapter.isEnabled()) {
			requestBluetoothEnable(801);
		}

		// Shown again on each resume while location is off; onPause dismisses it.
		if (!BleHelper.isLocationEnabled(this)) {
			showLocationDialog(true);
		}

		// The speed shown in the action bar; registered again once the permission is granted.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without fine location permission no updates are registered and the speed text is left as
		// it was; with it, GPS updates come at most every 1000 ms with no minimum distance.
		if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		}

		IntentFilter dataFilter = new IntentFilter("com.elsalia.broadcast");
		// From Android 13 the receiver is registered as not exported, so only broadcasts from this
		// app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, dataFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, dataFilter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		showLocationDialog(false);

		// Paired with the registration in onResume, so each pause removes exactly the receiver the
		// last resume added.
		unregisterReceiver(dataReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key is consumed (true) when no fragment is shown or the fragment intercepts it.
		// Otherwise, an empty back stack falls through to default handling. Above the root the
		// page is asked first, as the bar's back button does: unless isReady() (which saves and
		// pops itself) answers true, the back stack is popped and false returned.
		BaseFragment f = (BaseFragment) getCurrentFragment();
		if (f != null && !f.interceptKeyDown()) {
			if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
				return super.onKeyDown(keyCode, event);
			} else if (!f.isReady()) {
				getSupportFragmentManager().popBackStack();
				return false;
			}
		}
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result of the text-to-speech data check.
		if (requestCode == 3) {
			initTts();
		} else if (requestCode == 801) {
			// Refusing Bluetooth closes the activity; accepting unlocks the orientation that
			// requestBluetoothEnable locked.
			if (resultCode != Activity.RESULT_OK) {
				finish();
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			}
		} else {
			// Any other request code goes to the fragment in flContent, or to the default handling
			// when there is none.
			BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.flContent);
			if (f != null) {
				f.onActivityResult(requestCode, resultCode, data);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	// ****************************************************************//
	// Action bar behavior. //
	// ****************************************************************//

	/**
	 * Returns the selected car, or the first stored car if none is selected.
	 */
	public CarElementDO getSelectedCar() {
		CarElementDO car = selectedCar;
		// With nothing selected the first stored car is used; an empty stored CarList makes get(0)
		// throw IndexOutOfBoundsException, and with no stored data the result is null.
		if (selectedCar == null) {
			PreferenceStore p = PreferenceStore.getInstance(this);
			CarDO data = p.getCarData();
			if (data != null) {
				car = data.ResponseData.CarList.get(0);
			}
		}
		return car;
	}

	/**
	 * Notify that car data has changed.
	 */
	public void notifyCarDataChanged() {
		((MenuFragment) menuFragment).refreshAdapter();
	}

	/**
	 * Set home button enabled or not. It stays shown: disabled, it opens the sliding menu (the
	 * only way to reach it); enabled, it goes back.
	 * 
	 * @param enabled
	 */
	private void setHomeButtonEnabled(boolean enabled) {
		setHomeButtonVisible(true);
		((ImageButton) findViewById(R.id.ivHome)).setImageResource(enabled ? R.drawable.btnstyle_nav_back : R.drawable.ic_nav_menu);
	}

	private void initBluetooth() {
		try {
			// A RuntimeException anywhere from here through alarm scheduling, including the car
			// list request, shows the Bluetooth dialog whose dismissal ends the process.
			bleHelper = new BleHelper(MainActivity.this);
			bleHelper.init();

			PreferenceStore p = PreferenceStore.getInstance(this);
			String email = p.getMemberEmail();

			WebServiceCaller ws = new WebServiceCaller();
			// The answer is delivered to a new CarDataHandler; msg.obj null there means no server
			// data came back.
			ws.getCarList(this, new CarDataHandler(), email, 0, loadingDialog);

			// Scheduled again on every onCreate.
			AlarmScheduler.scheduleDailyAlarm(this);

		} catch (RuntimeException exception) {
			androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.ble_not_enable_title);
			dialogBuilder.setMessage(R.string.ble_not_enable_message);
			dialogBuilder.setPositiveButton(android.R.string.ok, null);
			dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
					System.exit(0);
				}
			});
			dialogBuilder.show();
		}
	}

	/**
	 * Get current fragment shown on the content view.
	 * 
	 * @return
	 */
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/**
	 * Refresh current displayed fragment.
	 */
	private void refreshCurrentFragment() {
		// Called by showFragment before a replace; stops the wheel fragment's updates and leaves
		// any other fragment type alone.
		Fragment frm = getCurrentFragment();
		if (frm instanceof TwoWheelFragment) {
			((TwoWheelFragment) frm).stopUpdates();
		} else if (frm instanceof ThreeWheelFragment) {
			((ThreeWheelFragment) frm).stopUpdates();
		} else if (frm instanceof ThreeWheelAltFragment) {
			((ThreeWheelAltFragment) frm).stopUpdates();
		} else if (frm instanceof WheelFourFragment) {
			((WheelFourFragment) frm).stopUpdates();
		} else if (frm instanceof WheelSixFirstFragment) {
			((WheelSixFirstFragment) frm).stopUpdates();
		} else if (frm instanceof WheelSixSecondFragment) {
			((WheelSixSecondFragment) frm).stopUpdates();
		} else if (frm instanceof WheelFragment) {
			((WheelFragment) frm).stopUpdates();
		}
	}

	/**
	 * Ask the user to enable Bluetooth, locking the screen orientation meanwhile.
	 * 
	 * @param requestCode
	 */
	public void requestBluetoothEnable(int requestCode) {
		// Locked while the system enable dialog is up; onActivityResult unlocks it only on
		// RESULT_OK, since a refusal finishes the activity.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
	}

	/**
	 * Enable or disable location dialog.
	 * 
	 * @param show
	 */
	private void showLocationDialog(boolean show) {
		// Built once and reused, so onPause can dismiss it even if it was never shown; it is not
		// cancelable, leaving only settings or quit.
		if (locationDialog == null) {
			androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.location_not_enabled_title);
			dialogBuilder.setMessage(R.string.location_not_enabled_message);
			dialogBuilder.setPositiveButton(R.string.dialog_btn_setting, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Only opens the system location settings; the check runs again on the next
					// onResume.
					startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			dialogBuilder.setNegativeButton(R.string.dialog_btn_quit, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			dialogBuilder.setCancelable(false);
			locationDialog = dialogBuilder.create();
		}

		if (show) {
			locationDialog.show();
		} else {
			locationDialog.dismiss();
		}
	}

	public androidx.appcompat.app.AlertDialog getLoadingDialog() {
		return loadingDialog;
	}

	public void setDataHandler(Handler handler) {
		this.dataHandler = handler;
	}

	/**
	 * Appends the car to the store, then moves it to the front of carData and saves and syncs that
	 * list; the menu is refreshed in putCarFirst and again here.
	 */
	public void saveCar(CarElementDO car) {
		PreferenceStore p = PreferenceStore.getInstance(this);
		p.appendCarElement(car);
		putCarFirst(car);
		notifyCarDataChanged();
	}

	public void putCarFirst(CarElementDO car) {
		try {
			// Removes at most the first entry with the same CarId, then inserts the car at index
			// 0. Example: [A, B, C] with B gives [B, A, C]; a new car D gives [D, A, B, C]. Any
			// exception, such as a null carData, is printed and skips the save.
			for (int i = 0; i < carData.ResponseData.CarList.size(); i++) {
				if (carData.ResponseData.CarList.get(i).CarId.equals(car.CarId)) {
					carData.ResponseData.CarList.remove(i);
					break;
				}
			}
			carData.ResponseData.CarList.add(0, car);
			saveCarData(carData);
			notifyCarDataChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void scheduleToolbarRefresh(long ms) {
		// Posted on the sliding menu's view and skipped if the activity is finishing by the time
		// it runs after ms milliseconds.
		slidingMenu.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && null != slidingMenu) {
					slidingMenu.refresh();
				}
			}
		}, ms);
	}

	private void saveCarData(CarDO data) {
		// Null data is ignored. Online mode stamps DataVersion with the current millis, stores,
		// and uploads ResponseData as JSON with the same stamp; offline mode only stores.
		if (data != null) {
			PreferenceStore p = PreferenceStore.getInstance(this);
			if (!p.getLoginMode().equals("offline")) {
				long timeStamp = System.currentTimeMillis();
				data.ResponseData.DataVersion = timeStamp;
				p.saveCarData(data);
				com.google.gson.Gson gson = new com.google.gson.Gson();
				WebServiceCaller ws = new WebServiceCaller();
				ws.syncAllCarSettings(this, null, p.getMemberEmail(), timeStamp, "0", gson.toJson(data.ResponseData));
			} else {
				p.saveCarData(data);
			}
		}
	}

	/**
	 * Created on the main thread in onCreate, so the car list answer is handled there;
	 * super.dispatchMessage runs first, then the merge below.
	 */
	private class CarDataHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			PreferenceStore p = PreferenceStore.getInstance(MainActivity.this);
			if (msg.obj != null) {
				CarDO carDataObject = (CarDO) msg.obj;
				CarDO carDO = p.getCarData();
				if (carDO != null) {
					com.google.gson.Gson gson = new com.google.gson.Gson();
					if (!p.getLoginMode().equals("offline")) {
						// The higher DataVersion wins: a server copy that is equal or newer
						// replaces the stored one, while a newer stored copy is uploaded and kept.
						// Example: stored 1500, server 1200 keeps and uploads the stored list.
						// Offline mode leaves the stored data as is.
						if (carDO.ResponseData.DataVersion <= carDataObject.ResponseData.DataVersion) {
							p.saveCarData(carDataObject);
						} else {
							WebServiceCaller ws = new WebServiceCaller();
							ws.syncAllCarSettings(MainActivity.this, null, p.getMemberEmail(), System.currentTimeMillis(), "0",
									gson.toJson(carDO.ResponseData));
						}
					}
				} else {
					// With nothing stored the server copy is saved whatever the login mode.
					p.saveCarData(carDataObject);
				}
				// Reread from the store so carData holds whichever copy won.
				carData = p.getCarData();

				((MenuFragment) menuFragment).updateCarList(carData);

				// Selects the first car; an empty list makes selectCar create and show a default
				// four-wheel car.
				if (carData.ResponseData.CarList.size() > 0) {
					selectCar(carData.ResponseData.CarList.get(0));
				} else {
					selectCar(null);
				}

				((MenuFragment) menuFragment).setHandler(carMessageHandler);
			} else {
				// No server data: falls back to the stored list, and with nothing stored a default
				// car is created.
				carData = p.getCarData();
				if (carData != null) {
					((MenuFragment) menuFragment).updateCarList(carData);
					if (carData.ResponseData.CarList.size() > 0) {
						selectCar(carData.ResponseData.CarList.get(0));
					} else {
						selectCar(null);
					}

					((MenuFragment) menuFragment).setHandler(carMessageHandler);
				} else {
					selectCar(null);
					((MenuFragment) menuFragment).setHandler(carMessageHandler);
				}
			}
		}
	}

	/**
	 * Select car and show its fragment.
	 * 
	 * @param car
	 */
	public void selectCar(CarElementDO car) {

		if (car == null) {
			// A null car becomes a new four-wheel car named with the car unit string plus "1";
			// createCar saves it, but it is not recorded as the monitored car.
			car = createCar(4, getString(R.string.menu_car_auto_number_unit) + "1");
			Fragment frm = WheelFourFragment.newInstance(car);
			setSelectedCar(car);
			showFragment(frm);
		} else {
			setSelectedCar(car);
			PreferenceStore p = PreferenceStore.getInstance(MainActivity.this);
			// Records this car as the monitored car before its fragment is shown.
			p.saveMonitorCarData(car);

			// Stop current data passing and calling threads.
			Fragment frm = getCurrentFragment();
			if (frm instanceof TwoWheelFragment) {
				((TwoWheelFragment) frm).stopUpdates();
			} else if (frm instanceof ThreeWheelFragment) {
				((ThreeWheelFragment) frm).stopUpdates();
			} else if (frm instanceof ThreeWheelAltFragment) {
				((ThreeWheelAltFragment) frm).stopUpdates();
			} else if (frm instanceof WheelFourFragment) {
				((WheelFourFragment) frm).stopUpdates();
			} else if (frm instanceof WheelSixFirstFragment) {
				((WheelSixFirstFragment) frm).stopUpdates();
			} else if (frm instanceof WheelSixSecondFragment) {
				((WheelSixSecondFragment) frm).stopUpdates();
			} else if (frm instanceof WheelFragment) {
				((WheelFragment) frm).stopUpdates();
			}

			// CarType is a double, and the decimal codes pick between layouts with the same wheel
			// count (3.1 or 3.2, 6.1 or 6.2); any other value keeps the current fragment, whose
			// updates were just stopped.
			if (car.CarType == 2) {
				frm = TwoWheelFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 3.1) {
				frm = ThreeWheelFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 3.2) {
				frm = ThreeWheelAltFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 4) {
				frm = WheelFourFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 6.1) {
				frm = WheelSixFirstFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 6.2) {
				frm = WheelSixSecondFragment.newInstance(car);
				showFragment(frm);
			} else if (car.CarType == 38) {
				frm = WheelFragment.newInstance(car);
				showFragment(frm);
			}
		}
	}

	public void setSelectedCar(CarElementDO car) {
		this.selectedCar = car;
	}

	/**
	 * Given to MenuFragment: what 1 shows the car in obj, 2 opens AddCarFragment and 4 handles a
	 * removed car; other codes are ignored.
	 */
	private Handler carMessageHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			PreferenceStore p = PreferenceStore.getInstance(MainActivity.this);
			// Read fresh for each message; codes 2 and 4 use it directly, so stored car data must
			// exist for them.
			CarDO carDO = p.getCarData();
			if (msg.what == 1) {
				if (msg.obj != null) {
					// Cleared, as in onDestroy, whenever another car or the add screen is shown.
					GlobalParams.sAllCorrectBlocked = false;
					CarElementDO ce = (CarElementDO) msg.obj;
					selectCar(ce);
				}
			} else if (msg.what == 2) {
				GlobalParams.sAllCorrectBlocked = false;
				// The proposed name is the unit string plus one more than the car count, so with 2
				// stored cars it ends in "3".
				Fragment frm = AddCarFragment.newInstance(getString(R.string.menu_car_auto_number_unit) + String.valueOf(carDO.ResponseData.CarList.size() + 1));
				showFragment(frm);
			} else if (msg.what == 4) { // remove car
				notifyCarDataChanged();

				// Clears the monitored car, then shows the first remaining car; with none left the
				// add screen opens with a name ending in "1".
				p.saveMonitorCarData(null);

				if (carDO.ResponseData.CarList.size() > 0) {
					selectCar(carDO.ResponseData.CarList.get(0));
				} else {
					Fragment frm = AddCarFragment.newInstance(getString(R.string.menu_car_auto_number_unit) + String.valueOf(carDO.ResponseData.CarList.size() + 1));
					showFragment(frm);
				}
			}
		};
	};

	/**
	 * Turns each broadcast into a CarSignalData message; a missing temperature or pressure extra
	 * makes parseFloat throw, and the exception is printed and that reading dropped.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				CarSignalSource.CarSignalData mCarSignalData = new CarSignalSource().new CarSignalData();

				mCarSignalData.serialNumber = intent.getStringExtra("com.elsalia.broadcast.data.marjor");
				mCarSignalData.temperature = Float.parseFloat(intent.getStringExtra("com.elsalia.broadcast.data.temperature"));
				mCarSignalData.pressure = Float.parseFloat(intent.getStringExtra("com.elsalia.broadcast.data.preasure"));
				mCarSignalData.rssi = intent.getIntExtra("com.elsalia.broadcast.data.rssi", 0);
				mCarSignalData.receivedTime = intent.getLongExtra("com.elsalia.broadcast.data.time", 0);
				mCarSignalData.lowBattery = intent.getBooleanExtra("com.elsalia.broadcast.data.battery", false);
				mCarSignalData.alert = intent.getBooleanExtra("com.elsalia.broadcast.data.status.error", false);
				mCarSignalData.decompressing = intent.getBooleanExtra("com.elsalia.broadcast.data.decompression.error", false);

				Message msg = new Message();
				msg.obj = mCarSignalData;
				// The message code carries the current mode from GlobalParams.sDefaultMode.
				msg.what = GlobalParams.sDefaultMode;

				if (dataHandler != null) {
					// dispatchMessage runs the handler at once on the receiver's thread instead of
					// queueing the message.
					dataHandler.dispatchMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Create a new car and save it.
	 * 
	 * @param type
	 *            car type
	 * @param id
	 *            device name of the car
	 */
	private CarElementDO createCar(double type, String id) {
		// A random UUID as CarId means putCarFirst finds no existing match and inserts the car.
		CarElementDO car = new WebServiceDO().new CarElementDO();

		car.CarId = UUID.randomUUID().toString();
		car.CarType = type;
		car.DeviceId = id;

		// Only types above 4 (6.1, 6.2 and 38 among those handled in selectCar) get these front
		// and rear limits; others keep the object's defaults.
		if (car.CarType > 4) {
			car.FrontTireMaxPressure = 1034;
			car.FrontTireMinPressure = 690;
			car.FrontTemperature = 100;
			car.RearTireMaxPressure = 1034;
			car.RearTireMinPressure = 690;
			car.RearTemperature = 100;
		}

		// saveCar stores the car, puts it first and, online, syncs the list.
		saveCar(car);

		return car;
	}

	/**
	 * Change fragment.
	 * 
	 * @param frm
	 */
	public void showFragment(Fragment frm) {
		// Stops the outgoing fragment first; commitAllowingStateLoss lets the replace go through
		// even after state was saved, and nothing goes on the back stack, so the home button stays
		// the menu icon.
		refreshCurrentFragment();
		if (!isFinishing()) {
			androidx.fragment.app.FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.replace(R.id.flContent, frm);
			t.commitAllowingStateLoss();
		}
	}

	@SuppressLint("NewApi")
	public void speak(String textToSpeak) {
		if (null != tts) {
			// API 21 and later take a params Bundle and utterance id; QUEUE_FLUSH cuts off
			// anything still being spoken.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null, null);
			} else {
				tts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
			}
		}

	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			location.getLatitude();

			// Speed is reported in m/s; show it in km/h.
			if (location.hasSpeed()) {
				// Example: 10 m/s times 3600 divided by 1000 gives 36, shown as "(36 km/h)"; the
				// int cast truncates fractions.
				showSpeed("(" + String.valueOf((int) (location.getSpeed() * 60 * 60 / 1000)) + " km/h)");
			} else {
				showSpeed("(0 km/h)");
			}

			hasLocationFix = true;
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Show the speed text in the action bar.
	 * 
	 * @param speed
	 */
	private void showSpeed(String speed) {
		// Requires the action bar to carry a custom view containing tvSpeed.
		View mCustomView = getSupportActionBar().getCustomView();
		((TextView) mCustomView.findViewById(R.id.tvSpeed)).setText(speed);
	}

	/**
	 * Check if android tts data is installed or not.
	 */
	private void checkTtsData() {
		Intent i = new Intent();
		i.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// Code 3 links this check to the initTts call in onActivityResult.
		startActivityForResult(i, 3);
	}

	/**
	 * Initialize TTS.
	 */
	private void initTts() {
		if (null == tts) {
			try {
				// Create an instance of TextToSpeech.
				tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

					@Override
					public void onInit(int status) {
						// If a language is not be available, the result will indicate it.
						if (status == TextToSpeech.SUCCESS) {
							int result = TextToSpeech.SUCCESS;
							// Uses the default locale unless its data is missing or unsupported,
							// then falls back to English; a failure of that second choice is only
							// logged.
							int available = tts.isLanguageAvailable(Locale.getDefault());
							if (available == TextToSpeech.LANG_MISSING_DATA
									|| available == TextToSpeech.LANG_NOT_SUPPORTED) {
								result = tts.setLanguage(Locale.ENGLISH);
							} else {
								// set the voice, locale is default.
								result = tts.setLanguage(Locale.getDefault());
							}

							if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
								Log.e("MainActivity", "TTS - This Language is not supported");
							}
						} else {
							Log.w("MainActivity", "TTS - Initilization Failed! Status=" + status);
						}
					}
				});
			} catch (Exception e) {
				Log.e("MainActivity", "TTS - Initilization Failed!", e);
			}

		}
	}

	public void setSettingListener(View.OnClickListener listener) {
		// Passing null clears the button's listener, as the back stack listener does on every
		// change.
		setSettingButtonListener(listener);
	}
}
