/*
 * Lets the user fill sensor ids into two wheel slots of the car selected in MainActivity, with
 * SensorSettingHelper setting up the slots and taking scan results from onActivityResult. hasData
 * rebuilds the car's TireList from non-empty slots, saves it, moves the car first and pops back.
 * Orientation is locked from createContentView and onResume until onPause. setupViews must run
 * before onActivityResult or hasData, since both rely on wheelViews and pairing.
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

public class SensorSettingFragment extends BaseFragment {

    /***
     * Widget
     */
    private ArrayList<View> wheelViews;

    /*** other variable */
    private SensorSettingHelper pairing = null;

    /**
     * Stores detectType under the key that setupViews reads, where a missing value falls back to
     * 0.
     */
    public static SensorSettingFragment newInstance(int detectType) {
        SensorSettingFragment settingFragment = new SensorSettingFragment();

        Bundle args = new Bundle();
        args.putInt("BUNDLE_DETECT_TYPE", detectType);
        settingFragment.setArguments(args);
        return settingFragment;
    }

    @Override
    public void onPause() {
        // Unlocked before super.onPause so the next screen is not left in this locked orientation.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locked again when the screen comes back without a new view, e.g. from the scan.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result is dropped if setupViews has not yet created pairing, or if it carries no
        // Intent.
        if (pairing != null) {
            if (data != null) {
                pairing.applyScannedSerial(resultCode, data, wheelViews, requireContext());
            }
        }
    }

    @Override
    protected void setupViews(View view) {

        wheelViews = new ArrayList<>();

        // Only two slots, and their order here becomes tire Location 1 and 2 in hasData.
        View v1 = view.findViewById(R.id.icl1);
        wheelViews.add(v1);
        View v2 = view.findViewById(R.id.icl2);
        wheelViews.add(v2);

        // 取得當前點選車子
        WebServiceDO.CarElementDO selectedCar = ((MainActivity) requireActivity()).getSelectedCar();

        // Needs arguments set through newInstance: if getArguments() returns null, this line
        // throws NullPointerException.
        int type = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);

        pairing = new SensorSettingHelper((MainActivity) requireActivity());
        pairing.setupWheelList(this, wheelViews, selectedCar, type);

        // Only detect type 2 asks for camera permission, and this happens after the helper has set
        // up the slots.
        if (type == 2) checkCameraPermission();
    }

    /***
     * 回傳對應畫面配置
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Orientation stays locked for as long as this screen is shown. onPause() unlocks it.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        return inflater.inflate(R.layout.fragment_sensor_setting_2, null);
    }

    /***
     * 準備要 apply 進資料庫的資料
     * @return boolean
     */
    @Override
    protected boolean hasData() {
        // 取得當前點選車子
        WebServiceDO.CarElementDO selectedCar = ((MainActivity) requireActivity()).getSelectedCar();

        //先清空
        selectedCar.TireList.clear();
        // Location is 1-based: a filled first slot gives Location 1. A blank slot is skipped, and
        // because the list was cleared first, an id erased by the user is not kept.
        for (int i = 1; i <= wheelViews.size(); i++) {
            View view = wheelViews.get(i - 1);
            TextView tvWheelId = view.findViewById(R.id.tvWheelId);
            if (!tvWheelId.getText().toString().equals("")) {
                WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
                tire.Location = i;
                tire.SerialNumber = tvWheelId.getText().toString();
                selectedCar.TireList.add(tire);
            }
        }

        //儲存資料
        PreferenceStore prefStore = PreferenceStore.getInstance(requireContext());
        // The car is saved with its rebuilt TireList before MainActivity moves it to the front.
        prefStore.saveMonitorCarData(selectedCar);
        ((MainActivity) requireActivity()).putCarFirst(selectedCar);

        //返回前頁
        showToast(requireContext().getString(R.string.save_data_notice));
        popBackStackSafely();
        // True after the back stack has been popped, telling the caller that the data was applied.
        return true;
    }

    @Override
    protected void loadData() {
        ((MainActivity) requireActivity()).setTitleRes(R.string.setting_sensor_setting);
    }
}
