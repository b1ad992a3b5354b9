package com.elsalia.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * Sensor setup for a 38-wheel layout. Wheels go in a left list (1, 3, 4, 7, 8, ...) and a right
 * list (2, 5, 6, 9, 10, ...), 19 each. A left click edits panel icl1 and a right click edits panel
 * icl2.
 */
public class WheelSensorSettingFragment extends BaseFragment {
	private SensorSettingHelper tireHelper = null;
	private ArrayList<TextView> leftWheelViews = new ArrayList<TextView>();
	private ArrayList<TextView> rightWheelViews = new ArrayList<TextView>();
	private ArrayList<TextView> allWheelViews = new ArrayList<TextView>();

	/**
	 * setupViews reads the detect type back under the same key, defaulting to 0. A value of 2
	 * triggers the camera permission check.
	 */
	public static WheelSensorSettingFragment newInstance(int detectType) {
		WheelSensorSettingFragment f = new WheelSensorSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onPause() {
		// Releases the orientation lock taken in createContentView, so other screens can rotate
		// again.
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
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Orientation stays locked while this screen is shown and is released in onPause.
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		return inflater.inflate(
				R.layout.fragment_sensor_setting_38, null);
	}

	@Override
	protected boolean hasData() {
		// TireList is rebuilt from scratch: it is cleared, then only wheels tagged with tire data
		// are added back. Wheels with no tire drop out of the saved car.
		CarElementDO cedo = ((MainActivity) requireActivity()).setupActionBar();
		CarElementDO carElementDO = cedo;
		cedo.TireList.clear();
		
		// Entries go in left-list order, then right-list order, not sorted by Location.
		for (int i = 1; i <= leftWheelViews.size(); i++) {
			View wheel = leftWheelViews.get(i - 1);
			if (wheel.getTag(R.id.WheelTireData) != null) {
				TireElementDO te = new WebServiceDO().new TireElementDO();
				// Location is parsed from the WheelOrder tag, which is the wheel's original
				// numeric label.
				te.Location = Integer.valueOf(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				te.SerialNumber = ((TireElementDO) wheel.getTag(R.id.WheelTireData)).SerialNumber;
				cedo.TireList.add(te);
			}
		}
		
		for (int i = 1; i <= rightWheelViews.size(); i++) {
			View wheel = rightWheelViews.get(i - 1);
			if (wheel.getTag(R.id.WheelTireData) != null) {
				TireElementDO te = new WebServiceDO().new TireElementDO();
				te.Location = Integer.valueOf(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				te.SerialNumber = ((TireElementDO) wheel.getTag(R.id.WheelTireData)).SerialNumber;
				cedo.TireList.add(te);
			}
		}
		
		// Save first, then move this car to the front, then leave the screen.
		PreferenceStore.getInstance(requireContext()).saveMonitorCarData(carElementDO);
		((MainActivity) requireActivity()).putCarFirst(carElementDO);
		showToast(requireContext().getString(R.string.save_data_notice));
		popBackStackSafely();
		return true;
	}

	@Override
	protected void loadData() {
		((MainActivity) requireActivity()).setTitleRes(R.string.setting_sensor_setting);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results before setupViews, or with no data intent, are ignored. Any other result goes to
		// the helper whatever its request or result code.
		if (this.tireHelper != null && data != null) {
			this.tireHelper.applyScannedSerialToViews(resultCode, data, allWheelViews, requireContext());
		}
	}

	@Override
	protected void setupViews(View view) {
		final CarElementDO cedo = ((MainActivity) requireActivity()).setupActionBar();
		final CarElementDO carElementDO = cedo;
		// A rebuilt view gets new lists, so only its own wheels are saved.
		leftWheelViews = new ArrayList<TextView>();
		rightWheelViews = new ArrayList<TextView>();
		allWheelViews = new ArrayList<TextView>();
		
		View tmpLeftView1 = view.findViewById(R.id.icl1);
		View tmpLeftView2 = view.findViewById(R.id.icl2);
		final View iclLeft1 = tmpLeftView1;
		final View iclLeft2 = tmpLeftView2;
		final TextView tmpLeftTV1 = iclLeft1.findViewById(R.id.tvNo);
		final TextView tmpLeftTV2 = iclLeft2.findViewById(R.id.tvNo);
		
		TextView leftWheel1 = view.findViewById(R.id.tvWheel01);
		TextView leftWheel2 = view.findViewById(R.id.tvWheel02);

		TextView leftWheel3 = view.findViewById(R.id.tvWheel03);
		TextView leftWheel4 = view.findViewById(R.id.tvWheel04);
		TextView leftWheel5 = view.findViewById(R.id.tvWheel05);
		TextView leftWheel6 = view.findViewById(R.id.tvWheel06);
		TextView leftWheel7 = view.findViewById(R.id.tvWheel07);
		TextView leftWheel8 = view.findViewById(R.id.tvWheel08);
		TextView leftWheel9 = view.findViewById(R.id.tvWheel09);
		TextView leftWheel10 = view.findViewById(R.id.tvWheel10);
		TextView leftWheel11 = view.findViewById(R.id.tvWheel11);
		TextView leftWheel12 = view.findViewById(R.id.tvWheel12);
		TextView leftWheel13 = view.findViewById(R.id.tvWheel13);
		TextView leftWheel14 = view.findViewById(R.id.tvWheel14);
		TextView leftWheel15 = view.findViewById(R.id.tvWheel15);
		TextView leftWheel16 = view.findViewById(R.id.tvWheel16);
		TextView leftWheel17 = view.findViewById(R.id.tvWheel17);
		TextView leftWheel18 = view.findViewById(R.id.tvWheel18);
		TextView leftWheel19 = view.findViewById(R.id.tvWheel19);
		TextView leftWheel20 = view.findViewById(R.id.tvWheel20);
		TextView leftWheel21 = view.findViewById(R.id.tvWheel21);
		TextView leftWheel22 = view.findViewById(R.id.tvWheel22);
		TextView leftWheel23 = view.findViewById(R.id.tvWheel23);
		TextView leftWheel24 = view.findViewById(R.id.tvWheel24);
		TextView leftWheel25 = view.findViewById(R.id.tvWheel25);
		TextView leftWheel26 = view.findViewById(R.id.tvWheel26);
		TextView leftWheel27 = view.findViewById(R.id.tvWheel27);
		TextView leftWheel28 = view.findViewById(R.id.tvWheel28);
		TextView leftWheel29 = view.findViewById(R.id.tvWheel29);
		TextView leftWheel30 = view.findViewById(R.id.tvWheel30);
		TextView leftWheel31 = view.findViewById(R.id.tvWheel31);
		TextView leftWheel32 = view.findViewById(R.id.tvWheel32);
		TextView leftWheel33 = view.findViewById(R.id.tvWheel33);
		TextView leftWheel34 = view.findViewById(R.id.tvWheel34);
		TextView leftWheel35 = view.findViewById(R.id.tvWheel35);
		TextView leftWheel36 = view.findViewById(R.id.tvWheel36);
		TextView leftWheel37 = view.findViewById(R.id.tvWheel37);
		TextView leftWheel38 = view.findViewById(R.id.tvWheel38);
		
		// List order matters: it sets the order of saved tires and of allWheelViews. Wheels 1 and
		// 2 head their lists, then positions follow in pairs (3,4 left; 5,6 right; ...).
		leftWheelViews.add(leftWheel1);
		leftWheelViews.add(leftWheel3);
		leftWheelViews.add(leftWheel4);
		leftWheelViews.add(leftWheel7);
		leftWheelViews.add(leftWheel8);
		leftWheelViews.add(leftWheel11);
		leftWheelViews.add(leftWheel12);
		leftWheelViews.add(leftWheel15);
		leftWheelViews.add(leftWheel16);
		leftWheelViews.add(leftWheel19);
		leftWheelViews.add(leftWheel20);
		leftWheelViews.add(leftWheel23);
		leftWheelViews.add(leftWheel24);
		leftWheelViews.add(leftWheel27);
		leftWheelViews.add(leftWheel28);
		leftWheelViews.add(leftWheel31);
		leftWheelViews.add(leftWheel32);
		leftWheelViews.add(leftWheel35);
		leftWheelViews.add(leftWheel36);
		
		// The right-hand wheels share the second included panel
		final View iclRight2 = iclLeft2;
		final TextView tmpRightTV2 = tmpLeftTV2;
		
		rightWheelViews.add(leftWheel2);
		rightWheelViews.add(leftWheel5);
		rightWheelViews.add(leftWheel6);
		rightWheelViews.add(leftWheel9);
		rightWheelViews.add(leftWheel10);
		rightWheelViews.add(leftWheel13);
		rightWheelViews.add(leftWheel14);
		rightWheelViews.add(leftWheel17);
		rightWheelViews.add(leftWheel18);
		rightWheelViews.add(leftWheel21);
		rightWheelViews.add(leftWheel22);
		rightWheelViews.add(leftWheel25);
		rightWheelViews.add(leftWheel26);
		rightWheelViews.add(leftWheel29);
		rightWheelViews.add(leftWheel30);
		rightWheelViews.add(leftWheel33);
		rightWheelViews.add(leftWheel34);
		rightWheelViews.add(leftWheel37);
		rightWheelViews.add(leftWheel38);
		
		// Left wheels come before right wheels; the helper receives this combined list.
		allWheelViews.addAll(leftWheelViews);
		allWheelViews.addAll(rightWheelViews);

		this.tireHelper = new SensorSettingHelper((MainActivity)requireActivity());
		
		// Assumes the fragment was built through newInstance, so arguments exist.
		final int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
		
		for(final TextView wheel: leftWheelViews){
			for (TireElementDO te : carElementDO.TireList) {
				// Labels must be integers or parseInt throws. If several tires share a Location,
				// the last one wins.
				if (Integer.parseInt(wheel.getText().toString()) == te.Location) {
					wheel.setTag(R.id.WheelTireData, te);
				}
			}
			// WheelOrder holds the label text; hasData later turns it back into the Location.
			wheel.setTag(R.id.WheelOrder, wheel.getText().toString());
			if (wheel.getTag(R.id.WheelTireData) != null) {
				wheel.setText(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				// Black marks a wheel with an assigned tire; gray marks an empty one.
				wheel.setTextColor(Color.BLACK);
			} else {
				wheel.setTextColor(Color.GRAY);
			}
			
			wheel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The panel's tag is reset on every click, so a tire from the previous
					// selection never stays on it.
					tmpLeftTV1.setText(wheel.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						iclLeft1.setTag(v.getTag(R.id.WheelTireData));
					} else {
						iclLeft1.setTag(null);
					}
					tireHelper.bindWheelView(WheelSensorSettingFragment.this, iclLeft1, detectType, carElementDO, wheel, allWheelViews);
				}
			});
			
		}
		
		for(final TextView wheel: rightWheelViews){
			for (TireElementDO te : carElementDO.TireList) {
				if (Integer.parseInt(wheel.getText().toString()) == te.Location) {
					wheel.setTag(R.id.WheelTireData, te);
				}
			}
			wheel.setTag(R.id.WheelOrder, wheel.getText().toString());
			if (wheel.getTag(R.id.WheelTireData) != null) {
				wheel.setText(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				wheel.setTextColor(Color.BLACK);
			} else {
				wheel.setTextColor(Color.GRAY);
			}
			
			OnClickListener onClick = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Right-hand wheels edit the second panel, icl2.
					tmpRightTV2.setText(wheel.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						iclRight2.setTag(v.getTag(R.id.WheelTireData));
					} else {
						iclRight2.setTag(null);
					}
					tireHelper.bindWheelView(WheelSensorSettingFragment.this, iclRight2, detectType, carElementDO, wheel, allWheelViews);
				}
			};
			
			wheel.setOnClickListener(onClick);
			
			// Select the first wheel of each column
			leftWheel1.performClick();
			leftWheel2.performClick();
		}
		
		// Only detect type 2 needs the camera; other types need no permission.
		switch (detectType) {
		case 2:
			checkCameraPermission();
			break;
		default:
			break;
		}
	}
}
