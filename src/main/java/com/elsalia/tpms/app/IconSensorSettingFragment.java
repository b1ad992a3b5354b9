/*
 * Screen for entering sensor serial numbers for three wheel slots, each shown as an included icon
 * panel. setupViews collects the panels in order and passes them to SensorSettingHelper, together
 * with the selected car and the detect type read from the arguments. A scan result that comes back
 * through onActivityResult goes to the same helper with the same panels. hasData rebuilds the
 * car's tire list from the non-empty serial fields, stores it and pops back. Orientation is locked
 * while the screen is shown and released on pause.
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
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class IconSensorSettingFragment extends BaseFragment {
	private SensorSettingHelper sensorHelper = null;
	private ArrayList<View> iconViews;

	/**
	 * The detect type travels in the arguments, which the framework restores when the fragment is
	 * re-created; setupViews reads it back with 0 as the default.
	 */
	public static IconSensorSettingFragment newInstance(int detectType) {
		IconSensorSettingFragment f = new IconSensorSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onPause() {
		// Releases the lock before the screen goes away, so whatever comes next may rotate.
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
		// With no helper (views not set up yet) or no result intent there is nothing to apply.
		if (this.sensorHelper != null && data != null) {
			this.sensorHelper.applyScannedSerial(resultCode, data, iconViews, requireContext());
		}
	}

	@Override
	protected void setupViews(View view) {
		// List order fixes each slot's location: index 0 is saved as Location 1 in hasData.
		iconViews = new ArrayList<View>();
		View icon1 = view.findViewById(R.id.icl1);
		iconViews.add(icon1);
		View icon2 = view.findViewById(R.id.icl2);
		iconViews.add(icon2);
		View icon3 = view.findViewById(R.id.icl3);
		iconViews.add(icon3);
		
		CarElementDO carElementDO = ((MainActivity) requireActivity())
				.getSelectedCar();
		final int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
		this.sensorHelper = new SensorSettingHelper((MainActivity)requireActivity());
		sensorHelper.setupWheelList(this, iconViews, carElementDO, detectType);
		

		// Only detect type 2 checks camera permission; every other type skips it.
		switch (detectType) {
		case 2:
			checkCameraPermission();
			break;
		default:
			break;
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// Inflated without a parent, so the root's XML layout params are not applied against a
		// container.
		return inflater.inflate(R.layout.fragment_sensor_setting_3_1, null);
	}

	@Override
	protected boolean hasData() {
		CarElementDO carElementDO = ((MainActivity) requireActivity()).getSelectedCar();
		// The list is rebuilt from scratch, so a slot left empty drops any sensor stored for it
		// before.
		carElementDO.TireList.clear();
		
		// For example, serials in panels 1 and 3 with panel 2 empty give two entries, Location 1
		// and Location 3.
		for (int i = 1; i <= iconViews.size(); i++) {
			View iconView = iconViews.get(i - 1);
			TextView tvWheelId = iconView.findViewById(R.id.tvWheelId);
			if (!tvWheelId.getText().toString().equals("")) {
				TireElementDO te = new WebServiceDO().new TireElementDO();
				te.Location = i;
				te.SerialNumber = tvWheelId.getText().toString();
				carElementDO.TireList.add(te);
			}
		}
		
		// Stored before the toast and back navigation, so the saved car matches what the screen
		// showed.
		PreferenceStore.getInstance(requireContext()).saveMonitorCarData(carElementDO);
		((MainActivity) requireActivity()).putCarFirst(carElementDO);
		showToast(requireContext().getString(R.string.save_data_notice));
		popBackStackSafely();
		// Always true: the data has been saved and the screen has left by this point.
		return true;
	}

	@Override
	protected void loadData() {
		((MainActivity) requireActivity()).setTitleRes(R.string.setting_sensor_setting);
	}
}
