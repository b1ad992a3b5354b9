/*
 * Screen for assigning sensor serials to 38 numbered wheel positions split into two columns, each
 * column sharing one included detail panel. setupViews sorts the wheels into left and right lists
 * and tags each one with its number and any tire of the selected car whose Location matches.
 * Tagged wheels are shown in black and the rest in gray. Clicking a wheel shows it in its column's
 * panel and has SensorSettingHelper bind that panel. A returned scan is applied by the helper
 * across all wheels. hasData turns the wheel tags back into the car's tire list, stores it and
 * pops back; orientation stays locked while the screen is shown.
 */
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

public class WheelSensorSettingFragment extends BaseFragment {
	private SensorSettingHelper tireHelper = null;
	/**
	 * Wheels whose clicks fill the first panel, icl1; the right list fills icl2.
	 */
	private ArrayList<TextView> leftWheelViews = new ArrayList<TextView>();
	private ArrayList<TextView> rightWheelViews = new ArrayList<TextView>();
	/**
	 * Left list followed by right list, handed to the helper so a scan or a binding can reach
	 * every wheel.
	 */
	private ArrayList<TextView> allWheelViews = new ArrayList<TextView>();

	/**
	 * The detect type is kept in the arguments so it survives re-creation; setupViews reads it
	 * back with 0 as the default.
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
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		// Inflated without a parent, so the root's XML layout params are not applied against a
		// container.
		return inflater.inflate(
				R.layout.fragment_sensor_setting_38, null);
	}

	@Override
	protected boolean hasData() {
		CarElementDO carElementDO = ((MainActivity) requireActivity()).getSelectedCar();
		// Cleared and refilled from the tags, so a wheel with no tire tag removes any sensor
		// stored for that position.
		carElementDO.TireList.clear();
		
		// Location comes from the WheelOrder tag, not from list position; e.g. a wheel whose
		// stored number is 7 and which carries a tire saves Location 7 with that tire's serial. A
		// WheelOrder that is not a number would throw NumberFormatException here.
		for (int i = 1; i <= leftWheelViews.size(); i++) {
			View wheel = leftWheelViews.get(i - 1);
			if (wheel.getTag(R.id.WheelTireData) != null) {
				TireElementDO te = new WebServiceDO().new TireElementDO();
				te.Location = Integer.valueOf(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				te.SerialNumber = ((TireElementDO) wheel.getTag(R.id.WheelTireData)).SerialNumber;
				carElementDO.TireList.add(te);
			}
		}
		
		// Same as the left loop over the other column; both loops append to the same list, left
		// first.
		for (int i = 1; i <= rightWheelViews.size(); i++) {
			View wheel = rightWheelViews.get(i - 1);
			if (wheel.getTag(R.id.WheelTireData) != null) {
				TireElementDO te = new WebServiceDO().new TireElementDO();
				te.Location = Integer.valueOf(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				te.SerialNumber = ((TireElementDO) wheel.getTag(R.id.WheelTireData)).SerialNumber;
				carElementDO.TireList.add(te);
			}
		}
		
		// Stored before the toast and back navigation, so the saved car matches the tags the
		// screen held.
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
		// The helper is given all wheels, not one column; it is skipped when setupViews has not
		// created it yet or no intent came back.
		if (this.tireHelper != null && data != null) {
			this.tireHelper.applyScannedSerialToViews(resultCode, data, allWheelViews, requireContext());
		}
	}

	@Override
	protected void setupViews(View view) {
		final CarElementDO carElementDO = ((MainActivity) requireActivity()).getSelectedCar();
		// A rebuilt view gets new lists, so only its own wheels are saved.
		leftWheelViews = new ArrayList<TextView>();
		rightWheelViews = new ArrayList<TextView>();
		allWheelViews = new ArrayList<TextView>();
		
		// Left wheels fill iclLeft and right wheels fill iclRight; each panel's tvNo shows the
		// wheel number picked last.
		final View iclLeft = view.findViewById(R.id.icl1);
		final View iclRight = view.findViewById(R.id.icl2);
		final TextView tvNoLeft = iclLeft.findViewById(R.id.tvNo);
		final TextView tvNoRight = iclRight.findViewById(R.id.tvNo);
		
		// Views for positions 1 to 38, looked up by id before being split into the two columns
		// below.
		TextView wheel1 = view.findViewById(R.id.tvWheel01);
		TextView wheel2 = view.findViewById(R.id.tvWheel02);

		TextView wheel3 = view.findViewById(R.id.tvWheel03);
		TextView wheel4 = view.findViewById(R.id.tvWheel04);
		TextView wheel5 = view.findViewById(R.id.tvWheel05);
		TextView wheel6 = view.findViewById(R.id.tvWheel06);
		TextView wheel7 = view.findViewById(R.id.tvWheel07);
		TextView wheel8 = view.findViewById(R.id.tvWheel08);
		TextView wheel9 = view.findViewById(R.id.tvWheel09);
		TextView wheel10 = view.findViewById(R.id.tvWheel10);
		TextView wheel11 = view.findViewById(R.id.tvWheel11);
		TextView wheel12 = view.findViewById(R.id.tvWheel12);
		TextView wheel13 = view.findViewById(R.id.tvWheel13);
		TextView wheel14 = view.findViewById(R.id.tvWheel14);
		TextView wheel15 = view.findViewById(R.id.tvWheel15);
		TextView wheel16 = view.findViewById(R.id.tvWheel16);
		TextView wheel17 = view.findViewById(R.id.tvWheel17);
		TextView wheel18 = view.findViewById(R.id.tvWheel18);
		TextView wheel19 = view.findViewById(R.id.tvWheel19);
		TextView wheel20 = view.findViewById(R.id.tvWheel20);
		TextView wheel21 = view.findViewById(R.id.tvWheel21);
		TextView wheel22 = view.findViewById(R.id.tvWheel22);
		TextView wheel23 = view.findViewById(R.id.tvWheel23);
		TextView wheel24 = view.findViewById(R.id.tvWheel24);
		TextView wheel25 = view.findViewById(R.id.tvWheel25);
		TextView wheel26 = view.findViewById(R.id.tvWheel26);
		TextView wheel27 = view.findViewById(R.id.tvWheel27);
		TextView wheel28 = view.findViewById(R.id.tvWheel28);
		TextView wheel29 = view.findViewById(R.id.tvWheel29);
		TextView wheel30 = view.findViewById(R.id.tvWheel30);
		TextView wheel31 = view.findViewById(R.id.tvWheel31);
		TextView wheel32 = view.findViewById(R.id.tvWheel32);
		TextView wheel33 = view.findViewById(R.id.tvWheel33);
		TextView wheel34 = view.findViewById(R.id.tvWheel34);
		TextView wheel35 = view.findViewById(R.id.tvWheel35);
		TextView wheel36 = view.findViewById(R.id.tvWheel36);
		TextView wheel37 = view.findViewById(R.id.tvWheel37);
		TextView wheel38 = view.findViewById(R.id.tvWheel38);
		
		// Left column: wheel 1, then the pairs 3-4, 7-8 and so on up to 35-36, 19 views in all.
		leftWheelViews.add(wheel1);
		leftWheelViews.add(wheel3);
		leftWheelViews.add(wheel4);
		leftWheelViews.add(wheel7);
		leftWheelViews.add(wheel8);
		leftWheelViews.add(wheel11);
		leftWheelViews.add(wheel12);
		leftWheelViews.add(wheel15);
		leftWheelViews.add(wheel16);
		leftWheelViews.add(wheel19);
		leftWheelViews.add(wheel20);
		leftWheelViews.add(wheel23);
		leftWheelViews.add(wheel24);
		leftWheelViews.add(wheel27);
		leftWheelViews.add(wheel28);
		leftWheelViews.add(wheel31);
		leftWheelViews.add(wheel32);
		leftWheelViews.add(wheel35);
		leftWheelViews.add(wheel36);
		
		// The right-hand wheels share the second included panel
		
		rightWheelViews.add(wheel2);
		rightWheelViews.add(wheel5);
		rightWheelViews.add(wheel6);
		rightWheelViews.add(wheel9);
		rightWheelViews.add(wheel10);
		rightWheelViews.add(wheel13);
		rightWheelViews.add(wheel14);
		rightWheelViews.add(wheel17);
		rightWheelViews.add(wheel18);
		rightWheelViews.add(wheel21);
		rightWheelViews.add(wheel22);
		rightWheelViews.add(wheel25);
		rightWheelViews.add(wheel26);
		rightWheelViews.add(wheel29);
		rightWheelViews.add(wheel30);
		rightWheelViews.add(wheel33);
		rightWheelViews.add(wheel34);
		rightWheelViews.add(wheel37);
		rightWheelViews.add(wheel38);
		
		// Left first, then right; the helper receives this combined order.
		allWheelViews.addAll(leftWheelViews);
		allWheelViews.addAll(rightWheelViews);

		// Must exist before the performClick calls below, since the listeners read this field when
		// they run.
		this.tireHelper = new SensorSettingHelper((MainActivity)requireActivity());
		
		final int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
		
		for(final TextView wheel: leftWheelViews){
			// The wheel's text must parse as an int, otherwise parseInt throws. Each tire whose
			// Location equals it is tagged in turn, so with duplicate Locations the last tire in
			// TireList wins.
			for (TireElementDO te : carElementDO.TireList) {
				if (Integer.parseInt(wheel.getText().toString()) == te.Location) {
					wheel.setTag(R.id.WheelTireData, te);
				}
			}
			// Keeps the number as a String; hasData parses it back into Location.
			wheel.setTag(R.id.WheelOrder, wheel.getText().toString());
			// Black marks a wheel that has a tire assigned, gray one that has none.
			if (wheel.getTag(R.id.WheelTireData) != null) {
				wheel.setText(String.valueOf(wheel.getTag(R.id.WheelOrder)));
				wheel.setTextColor(Color.BLACK);
			} else {
				wheel.setTextColor(Color.GRAY);
			}
			
			wheel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The panel's tag is set to the clicked wheel's tire, or to null for a wheel
					// without one, so a tire picked earlier does not stay on the panel. This
					// happens before the helper binds the panel.
					tvNoLeft.setText(wheel.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						iclLeft.setTag(v.getTag(R.id.WheelTireData));
					} else {
						iclLeft.setTag(null);
					}
					// The helper receives the panel, the clicked wheel and every wheel, along with
					// the car and detect type.
					tireHelper.bindWheelView(WheelSensorSettingFragment.this, iclLeft, detectType, carElementDO, wheel, allWheelViews);
				}
			});
			
		}
		
		for(final TextView wheel: rightWheelViews){
			// Same tagging and coloring as the left loop; the only difference is that clicks fill
			// the right panel.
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
					// Mirrors the left listener: shows the number in tvNoRight and puts the
					// wheel's tire, or null, on iclRight before binding.
					tvNoRight.setText(wheel.getText().toString());
					if (v.getTag(R.id.WheelTireData) != null) {
						iclRight.setTag(v.getTag(R.id.WheelTireData));
					} else {
						iclRight.setTag(null);
					}
					tireHelper.bindWheelView(WheelSensorSettingFragment.this, iclRight, detectType, carElementDO, wheel, allWheelViews);
				}
			};
			
			wheel.setOnClickListener(onClick);
			
			// Select the first wheel of each column
			wheel1.performClick();
			// These calls sit inside the right loop, so they run once per right wheel. wheel1's
			// listener is already set by the left loop, and wheel2's is set on the first pass
			// because wheel2 heads the right list.
			wheel2.performClick();
		}
		
		// Only detect type 2 checks camera permission, after both panels have been bound by the
		// clicks above.
		switch (detectType) {
		case 2:
			checkCameraPermission();
			break;
		default:
			break;
		}
	}
}
