/*
 * Lets the user set sensor serials for the selected car's six wheels. setupViews puts the six
 * wheel views into a list in order and hands it, with the car and the detect type, to
 * SensorSettingHelper, which also fills in scanned serials from onActivityResult. hasData replaces
 * the car's tire list with one entry per serial field that is not empty, saves the car, moves it
 * first and pops this screen.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.SensorSettingHelper;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.ArrayList;

/**
 * Sensor setting screen with six wheel views (icl1 to icl6). Their serials are saved onto the car
 * from getSelectedCar.
 */
public class SensorSetting61Fragment extends BaseFragment {
    /**
     * Assigned in setupViews; while it is still null, activity results are not applied.
     */
    private SensorSettingHelper sensorDetector = null;
    /**
     * Wheel views in the order icl1 to icl6; this order fixes each tire's Location, since a view's
     * index plus one is used.
     */
    private ArrayList<View> tireViews;

    /**
     * The detect type is kept in the arguments under BUNDLE_DETECT_TYPE and read back in
     * setupViews, defaulting to 0.
     */
    public static SensorSetting61Fragment newInstance(int eventType) {
        SensorSetting61Fragment fragment = new SensorSetting61Fragment();
        Bundle args = new Bundle();

        args.putInt("BUNDLE_DETECT_TYPE", eventType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        // The orientation is unlocked before super.onPause, so the screen that follows is free to
        // rotate.
        getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locked again when the screen comes back without a new view, e.g. from the scan.
        getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without a data intent is dropped.
        if (sensorDetector != null && data != null) {
            sensorDetector.applyScannedSerial(resultCode, data, tireViews, getAppContext());
        }
    }

    @Override
    protected boolean hasData() {
        WebServiceDO.CarElementDO car = ((MainActivity)getHostActivity()).getSelectedCar();
        // The old tires are removed first, so only filled fields survive: with serials in the
        // first and sixth fields, the car keeps two tires, at Locations 1 and 6.
        car.TireList.clear();
        for (int i = 1; i <= tireViews.size(); i++) {
            View v = tireViews.get(i-1);
            TextView tv = v.findViewById(R.id.tvWheelId);
            if (!tv.getText().toString().equals("")) {
                WebServiceDO wdo = new WebServiceDO();
                WebServiceDO.TireElementDO ed = wdo.new TireElementDO();
                ed.Location = i;
                ed.SerialNumber = tv.getText().toString();
                car.TireList.add(ed);
            }
        }

        // Update Car Info.
        PreferenceStore store = PreferenceStore.getInstance(getAppContext());
        // The car from getSelectedCar is edited in place, stored, and passed to putCarFirst as
        // that same object.
        store.saveMonitorCarData(car);
        ((MainActivity) getHostActivity()).putCarFirst(car);

        showToast(getAppContext().getString(R.string.save_data_notice));
        popBackStackSafely();

        // Always returns true, once the screen has been popped.
        return true;
    }

    @Override
    protected void loadData() {
        ((MainActivity)getHostActivity()).setTitleRes(R.string.setting_sensor_setting);
    }

    @Override
    protected void setupViews(View view) {
        tireViews = new ArrayList<View>();
        View icl1 = view.findViewById(R.id.icl1);
        tireViews.add(icl1);
        View icl2 = view.findViewById(R.id.icl2);
        tireViews.add(icl2);
        View icl3 = view.findViewById(R.id.icl3);
        tireViews.add(icl3);
        View icl4 = view.findViewById(R.id.icl4);
        tireViews.add(icl4);
        View icl5 = view.findViewById(R.id.icl5);
        tireViews.add(icl5);
        View icl6 = view.findViewById(R.id.icl6);
        tireViews.add(icl6);

        WebServiceDO.CarElementDO car = ((MainActivity)getHostActivity()).getSelectedCar();
        int eventType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
        sensorDetector = new SensorSettingHelper((MainActivity) getHostActivity());
        sensorDetector.setupWheelList(this, tireViews, car, eventType);

        // Detect type 2 adds a camera permission check.
        if (eventType == 2) {
            checkCameraPermission();
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater,
            ViewGroup viewGroup, Bundle bundle) {
        // Orientation stays locked while this screen is shown; onPause() unlocks it.
        getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return inflater.inflate(R.layout.fragment_sensor_setting_6_1, null);
    }

}
