/*
 * Shows tire status for a six-wheel car as six icon-and-label slots, using the car MainActivity
 * reports as selected. setupViews gathers the slots into two parallel lists indexed by tire
 * Location minus one, numbers the matched slots and builds a TireStatusHandler over those lists.
 * loadData then pushes each tire's reading kept in PreferenceStore through that handler and resets
 * empty slots. Both methods set the Settings click, the title and MainActivity's data handler, and
 * loadData also asks for an illustration.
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

public class WheelSixFirstFragment extends BaseFragment {
  /**
   * Icon views by slot: index i is tire Location i+1, and each view's tag holds the matched
   * TireElementDO or null.
   */
  private ArrayList<View> tireViews;
  /**
   * Labels kept in the same slot order as tireViews.
   */
  private ArrayList<TextView> tireLabels;
  private String deviceId = "";
  private TireStatusHandler statusHandler = null;

  public WheelSixFirstFragment() {
  }

  public static WheelSixFirstFragment newInstance(CarElementDO car) {
    WheelSixFirstFragment fragment = new WheelSixFirstFragment();

    return fragment;
  }

  /**
   * Each call stops and drops the status handler, then reports no data.
   */
  @Override
  protected boolean hasData() {
    stopUpdates();
    return false;
  }

  /**
   * Calling it again does nothing, because the handler is nulled after its timer stops.
   */
  public void stopUpdates() {
    if (statusHandler != null) {
      statusHandler.stopStatusTimer();
      statusHandler = null;
    }
  }

  @Override
  protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflates from the host context with no parent, so the returned view is unattached and
    // carries no parent layout params.
    View v = LayoutInflater.from(this.getHostContext()).inflate(R.layout.fragment_wheel_6_1, null);
    return v;
  }

  @Override
  protected void setupViews(View v) {
    // The host must be MainActivity. The car is read from its getSelectedCar, not from the
    // newInstance argument.
    final CarElementDO car = ((MainActivity) this.getHostActivity()).getSelectedCar();

    tireViews = new ArrayList<>();
    tireLabels = new ArrayList<>();

    // Each slot pairs the icon's inner tvNo with a separate tvWheel label. Both start as "?" with
    // their background tint cleared.
    View iconView = v.findViewById(R.id.icl1);
    TextView tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    TextView lblNo = (TextView) v.findViewById(R.id.tvWheel01);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    iconView = v.findViewById(R.id.icl2);
    tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    lblNo = (TextView) v.findViewById(R.id.tvWheel02);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    iconView = v.findViewById(R.id.icl3);
    tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    lblNo = (TextView) v.findViewById(R.id.tvWheel03);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    iconView = v.findViewById(R.id.icl4);
    tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    lblNo = (TextView) v.findViewById(R.id.tvWheel04);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    // Slots five and six follow the same pattern, leaving six entries in each list.
    iconView = v.findViewById(R.id.icl5);
    tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    lblNo = (TextView) v.findViewById(R.id.tvWheel05);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    iconView = v.findViewById(R.id.icl6);
    tvNo = (TextView) iconView.findViewById(R.id.tvNo);
    lblNo = (TextView) v.findViewById(R.id.tvWheel06);

    tvNo.setText("?");
    tvNo.getBackground().clearColorFilter();
    lblNo.setText("?");
    lblNo.getBackground().clearColorFilter();
    tireViews.add(iconView);
    tireLabels.add(lblNo);

    ((MainActivity) this.getHostActivity()).setSettingListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SettingFragment fragment = SettingFragment.newInstance(car);
        replaceFragment(fragment);
      }
    });

    // For slot i the inner loop stops at the first tire with Location i+1; for example, Location 5
    // gives index 4 the text "05". Earlier tires that don't match write "?" and a null tag. An
    // empty TireList leaves the "?" from above, and a Location outside 1 to 6 fills no slot.
    for (int i = 0; i < tireViews.size(); i++) {
      for (TireElementDO tire : car.TireList) {
        if (i == (tire.Location - 1)) {
          tireViews.get(i).setTag(tire);
          TextView tvTireNo = (TextView) tireViews.get(i).findViewById(R.id.tvNo);
          tvTireNo.setText(String.format("%02d", i + 1));
          tireLabels.get(i).setText(String.format("%02d", i + 1));
          break;
        } else {
          tireViews.get(i).setTag(null);
          TextView tvTireNo = (TextView) tireViews.get(i).findViewById(R.id.tvNo);
          tvTireNo.setText("?");
          tireLabels.get(i).setText("?");
        }
      }
    }
    deviceId = car.DeviceId;
    // Built after the tags are set, over the same two lists.
    // A rebuilt view (back from Settings, rotation) stops the handler of the old one.
    stopUpdates();
    statusHandler = new TireStatusHandler((MainActivity) this.getHostActivity(), tireViews, tireLabels, car);
    ((MainActivity)this.getHostActivity()).setTitle(deviceId);
    ((MainActivity)this.getHostActivity()).setDataHandler(statusHandler);
  }

  @Override
  protected void loadData() {
    // Indexes tireViews directly, so setupViews must have run first.
    final CarElementDO car = ((MainActivity) this.getHostActivity()).getSelectedCar();
    PreferenceStore store = PreferenceStore.getInstance(this.getHostContext());

    for (int i = 0; i < tireViews.size(); i++) {
      boolean isFound = false;
      // Tire locations are 1-based
      for (TireElementDO tire : car.TireList) {
        if (i == (tire.Location - 1)) {
          TextView tvTireNo = (TextView) tireViews.get(i).findViewById(R.id.tvNo);
          tvTireNo.setText(String.format("%02d", i + 1));
          tireLabels.get(i).setText(String.format("%02d", i + 1));
          isFound = true;
          // The object stored under the serial number goes out with what 1 and arg1 1.
          // dispatchMessage runs it at once on this thread instead of queueing it.
          if (!TextUtils.isEmpty(tire.SerialNumber)) {
            tireViews.get(i).setTag(tire);
            Message msg = new Message();

            msg.what = 1;
            msg.obj = store.getObject(tire.SerialNumber);
            msg.arg1 = 1;
            // Nothing stored resets the slot. A stored object with no handler leaves the slot
            // unchanged.
            if (msg.obj == null) {
              resetWheelViews(tireViews.get(i), tireLabels.get(i));
            } else {
              if (statusHandler != null) {
                statusHandler.dispatchMessage(msg);
              }
            }
          } else {
            resetWheelViews(tireViews.get(i), tireLabels.get(i));
          }
          // The slot keeps its tire tag even when the serial number is empty.
          tireViews.get(i).setTag(tire);
          break;
        }
      }
      // No tire has this Location, so the slot is reset, shown as "?" and untagged.
      if (!isFound) {
        resetWheelViews(tireViews.get(i), tireLabels.get(i));
        TextView tvTireNo = (TextView) tireViews.get(i).findViewById(R.id.tvNo);
        tvTireNo.setText("?");
        tireLabels.get(i).setText("?");
        tireViews.get(i).setTag(null);
      }
    }
    ((MainActivity) this.getHostActivity()).setSettingListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SettingFragment fragment = SettingFragment.newInstance(car);
        replaceFragment(fragment);
      }
    });
    // After the title and data handler, MainActivity is asked to show illustration_2 with a fixed
    // key. If stopUpdates already ran, setDataHandler receives null.
    deviceId = car.DeviceId;
    ((MainActivity)this.getHostActivity()).setTitle(deviceId);
    ((MainActivity)this.getHostActivity()).setDataHandler(statusHandler);
    ((MainActivity)this.getHostActivity()).showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
  }
}
