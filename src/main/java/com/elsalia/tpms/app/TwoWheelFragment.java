/*
 * Shows the selected car's tires on the two-wheel layout fragment_wheel_2 and feeds live readings
 * through a TireStatusHandler. setupViews puts two wheel views and their labels into parallel
 * lists, indices 0 and 1, assigns each the tire whose Location is index plus one, and builds the
 * handler over those lists. loadData matches again, replays any reading saved in PreferenceStore
 * under the tire's serial number, and registers listener, title and handler with MainActivity.
 * stopUpdates, also triggered by hasData, stops the handler's timer and clears it before
 * setupViews makes a new one.
 */
package com.elsalia.tpms.app;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireStatusHandler;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

/**
 * <p>
 * The Two Wheels Fragment Class
 * </p>
 * <p>
 * UI and data logic of the two wheels.
 * </p>
 *
 */
public class TwoWheelFragment extends BaseFragment {
	/**
	 * Index 0 is the wheel for Location 1 and index 1 for Location 2; wheelLabels must stay
	 * parallel since the handler gets both lists.
	 */
	private ArrayList<View> wheelViews;
	private ArrayList<TextView> wheelLabels;

	private String deviceId = "";
	/**
	 * Null before setupViews and after stopUpdates; loadData hands it to MainActivity even then.
	 */
	private TireStatusHandler wheelUpdater = null;

	/**
	 * Does not keep the car; it is read from MainActivity.getSelectedCar() during setup and
	 * loading.
	 */
	public static TwoWheelFragment newInstance(final CarElementDO carElement) {
		return new TwoWheelFragment();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		return LayoutInflater.from(getHostContext()).inflate(R.layout.fragment_wheel_2,
				null);
	}

	/**
	 * Reports false every time, stopping live updates as a side effect.
	 */
	@Override
	protected boolean hasData() {
		stopUpdates();
		return false;
	}

	/**
	 * Dropping the reference makes a second call harmless and stops loadData from dispatching
	 * saved readings.
	 */
	public void stopUpdates() {
		if (wheelUpdater != null) {
			wheelUpdater.stopStatusTimer();
			wheelUpdater = null;
		}
	}

	/**
	 * Uses the lists built in setupViews, so it depends on that call having run.
	 */
	@Override
	protected void loadData() {
		final CarElementDO carElement = ((MainActivity) getHostActivity())
				.getSelectedCar();
		PreferenceStore preference = PreferenceStore.getInstance(getHostContext());
		for (int i = 0; i < wheelViews.size(); i++) {
			boolean done = false;
			// The first tire at Location i+1 takes the wheel; a tire at Location 3 or 0 matches
			// neither wheel here.
			for (TireElementDO ele : carElement.TireList) {
				if (i == ele.Location - 1) {
					((TextView) wheelViews.get(i).findViewById(R.id.tvNo))
							.setText(String.format("%02d",
									i + 1));
					wheelLabels.get(i).setText(
							String.format("%02d",
									i + 1));
					// With a serial number, the reading PreferenceStore holds for it goes to the
					// handler for immediate display; no stored reading, or no serial, resets the
					// wheel.
					if (!TextUtils.isEmpty(ele.SerialNumber)) {
						wheelViews.get(i).setTag(ele);
						Message msg = new Message();
						msg.what = 1;

						msg.obj = preference
								.getObject(ele.SerialNumber);
						msg.arg1 = 1;

						if (msg.obj == null)
							resetWheelViews(wheelViews.get(i),
									wheelLabels.get(i));
						else
							if (wheelUpdater != null)
								wheelUpdater.dispatchMessage(msg);
					} else {
						resetWheelViews(wheelViews.get(i), wheelLabels.get(i));
					}
					// Every matched wheel keeps its tire as tag, whether or not a reading was
					// found.
					wheelViews.get(i).setTag(ele);
					done = true;
					break;
				}
			}
			// Neither tire fits this position, so the wheel is reset, shown as "?" and untagged.
			if (!done) {
				resetWheelViews(wheelViews.get(i), wheelLabels.get(i));
				((TextView) wheelViews.get(i).findViewById(R.id.tvNo))
						.setText("?");
				wheelLabels.get(i).setText("?");

				wheelViews.get(i).setTag(null);
			}
		}
		((MainActivity) getHostActivity()).setSettingListener(new View.OnClickListener() {
			public void onClick(View v) {

				SettingFragment settingFragment = SettingFragment
						.newInstance(carElement);
				replaceFragment(settingFragment);
			}
		});
		deviceId = carElement.DeviceId;
		((MainActivity) getHostActivity()).setTitle(deviceId);
		((MainActivity) getHostActivity()).setDataHandler(wheelUpdater);
		((MainActivity) getHostActivity()).showIllustration(R.drawable.illustration_2,
				"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
	}

	@Override
	protected void setupViews(View contentLayout) {
		final CarElementDO carElement = ((MainActivity) getHostActivity())
				.getSelectedCar();

		wheelViews = new ArrayList<View>();
		wheelLabels = new ArrayList<TextView>();

		View wheelOne = contentLayout.findViewById(R.id.icl1);
		TextView tv01 = (TextView) wheelOne.findViewById(R.id.tvNo);
		TextView tvData01 = (TextView) contentLayout.findViewById(R.id.tvWheel01);

		// Both wheels begin as "?" with cleared colour filters, which is what an unmatched wheel
		// keeps.
		tv01.setText("?");
		tv01.getBackground().clearColorFilter();
		tvData01.setText("?");
		tvData01.getBackground().clearColorFilter();

		wheelViews.add(wheelOne);
		wheelLabels.add(tvData01);

		// Wheel 2
		View wheelTwo = contentLayout.findViewById(R.id.icl2);
		TextView tv02 = (TextView) wheelTwo.findViewById(R.id.tvNo);
		TextView tvData02 = (TextView) contentLayout.findViewById(R.id.tvWheel02);

		tv02.setText("?");
		tv02.getBackground().clearColorFilter();
		tvData02.setText("?");
		tvData02.getBackground().clearColorFilter();

		wheelViews.add(wheelTwo);
		wheelLabels.add(tvData02);

		((MainActivity) getHostActivity())
				.setSettingListener(new View.OnClickListener() {
					public void onClick(View v) {

						SettingFragment settingFragment = SettingFragment
								.newInstance(carElement);
						replaceFragment(settingFragment);
					}
				});

		// A non-matching tire before the match only resets the label to "?" and the tag; the
		// number inside the wheel keeps its "?" from above. E.g. tires at Locations 2 then 1 end
		// with index 0 showing "01". An empty list leaves the defaults.
		for (int i = 0; i < wheelViews.size(); i++) {
			for (TireElementDO ele : carElement.TireList) {
				if (i == ele.Location - 1) {
					wheelViews.get(i).setTag(ele);
					((TextView) wheelViews.get(i).findViewById(R.id.tvNo))
							.setText(String.format("%02d",
									i + 1));
					wheelLabels.get(i).setText(
							String.format("%02d",
									i + 1));
					break;
				} else {
					wheelViews.get(i).setTag(null);
					wheelLabels.get(i).setText("?");
				}
			}
		}
		deviceId = carElement.DeviceId;

		// A rebuilt view (back from Settings, rotation) stops the handler of the old one.
		stopUpdates();
		wheelUpdater = new TireStatusHandler((MainActivity) getHostActivity(),
				wheelViews, wheelLabels, carElement);

		((MainActivity) getHostActivity()).setTitle(deviceId);
		((MainActivity) getHostActivity()).setDataHandler(wheelUpdater);

	}
}
