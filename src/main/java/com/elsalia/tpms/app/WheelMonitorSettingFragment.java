/*
 * Lets the user edit the settings of the car that MainActivity reports as selected: temperature
 * and pressure units, front and rear pressure ranges, and front and rear temperature limits. Every
 * control writes directly into the car object obtained from getSelectedCar, and setupViews reads
 * that car each time it draws. The unit dialogs and the restore button change the car and then
 * call setupViews again, so every label is reformatted. Nothing is stored while the user edits;
 * hasData writes the car to PreferenceStore, moves it to the front of the activity's list and
 * leaves the screen.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.UnitFormatter;
import com.elsalia.tpms.utility.WebServiceDO;
import app.common.util.RangeSeekBar;

/**
 * Has no fields, so all state lives in the selected car and in the views that setupViews builds.
 */
public class WheelMonitorSettingFragment extends BaseFragment {
    public static WheelMonitorSettingFragment newInstance() {
        return new WheelMonitorSettingFragment();
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_wheel_monitor_setting, null);
    }

    /**
     * Commits the edited car rather than checking for data: it saves the car, reorders the
     * activity's list, shows a notice, closes the screen, and then always returns true.
     */
    @Override
    protected boolean hasData() {
        WebServiceDO.CarElementDO car = ((MainActivity) requireActivity()).getSelectedCar();
        // Saving must come first: until this call the edits exist only in the in-memory car
        // object, so leaving without it would keep them out of storage.
        PreferenceStore.getInstance(requireContext()).saveMonitorCarData(car);
        ((MainActivity) requireActivity()).putCarFirst(car);
        showToast(requireContext().getString(R.string.save_data_notice));
        // Leaving right after the save means one call both stores the settings and closes the
        // screen.
        popBackStackSafely();
        return true;
    }

    /**
     * Only sets the title; the car data is bound in setupViews, which sets the same title again at
     * its end.
     */
    @Override
    protected void loadData() {
        ((MainActivity) requireActivity()).setTitleRes(R.string.monitor_title);
    }

    /**
     * Lists °C and °F. The tapped index maps to the car's unit code (index 0 to code 1 for °C,
     * index 1 to code 2 for °F) and updates the label, then all views are rebuilt. Cancel only
     * dismisses, leaving the car unchanged.
     */
    private void showTemperatureUnitDialog(View rootView, TextView temperatureUnit, WebServiceDO.CarElementDO currentCar) {
        final CharSequence[] temperatureArray = {"\u02daC", "\u02daF"};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setItems(temperatureArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        currentCar.TemperatureUnit = 1;
                        break;
                    case 1:
                        currentCar.TemperatureUnit = 2;
                        break;
                }
                temperatureUnit.setText(temperatureArray[which]);
                dialog.dismiss();
                // Redraws everything because the temperature limit labels are formatted from the
                // car's unit; this also rewrites the label set just above.
                WheelMonitorSettingFragment.this.setupViews(rootView);
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Same flow as the temperature dialog but with four choices: index 0..3 becomes unit code
     * 1..4, that is kPa, psi, Bar and Kg/cm².
     */
    private void showPressureUnitDialog(View rootView, TextView pressureUnit, WebServiceDO.CarElementDO currentCar) {
        final CharSequence[] pressureArray = {"kPa", "psi", "Bar", "Kg/cm\u00b2"};
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setItems(pressureArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        currentCar.TirePressureUnit = 1;
                        break;
                    case 1:
                        currentCar.TirePressureUnit = 2;
                        break;
                    case 2:
                        currentCar.TirePressureUnit = 3;
                        break;
                    case 3:
                        currentCar.TirePressureUnit = 4;
                        break;
                }
                pressureUnit.setText(pressureArray[which]);
                dialog.dismiss();
                // Rebuilds the pressure bars and labels so the min and max readouts are formatted
                // with the newly chosen unit code.
                WheelMonitorSettingFragment.this.setupViews(rootView);
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Reruns after each unit change and after restore, so each step either overwrites earlier
     * state or first removes the views it added on the previous pass.
     */
    @Override
    protected void setupViews(final View root) {
        // Dialog and button callbacks can call this after the fragment has left its activity.
        // Returning early stops requireActivity below from throwing IllegalStateException.
        if (getActivity() == null) {
            return;
        }
        // The listeners below capture this car and write into it directly; no copy is made here.
        final WebServiceDO.CarElementDO car = ((MainActivity) requireActivity()).getSelectedCar();
        TextView tvTempUnit = (TextView) root.findViewById(R.id.tvTempSetting);
        // Codes other than 1 and 2 match no case and leave the text as it is. The line after the
        // switch then decides the label: code 1 shows °C, and any other value, including unknown
        // codes, shows °F.
        switch (car.TemperatureUnit) {
            case 1:
                tvTempUnit.setText("\u02daC");
                car.TemperatureUnit = 1;
                break;
            case 2:
                tvTempUnit.setText("\u02daF");
                car.TemperatureUnit = 2;
                break;
        }
        tvTempUnit.setText(car.TemperatureUnit == 1 ? "\u02daC" : "\u02daF");
        RelativeLayout rlTempUnit = (RelativeLayout) root.findViewById(R.id.rlTempUnit);
        rlTempUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelMonitorSettingFragment.this.showTemperatureUnitDialog(root, tvTempUnit, car);
            }
        });
        TextView tvPressureUnit = (TextView) root.findViewById(R.id.tvPressureSetting);
        // An unknown pressure code matches no case and leaves whatever text the layout or the
        // previous pass set.
        switch (car.TirePressureUnit) {
            case 1:
                tvPressureUnit.setText("kPa");
                car.TirePressureUnit = 1;
                break;
            case 2:
                tvPressureUnit.setText("psi");
                car.TirePressureUnit = 2;
                break;
            case 3:
                tvPressureUnit.setText("Bar");
                car.TirePressureUnit = 3;
                break;
            case 4:
                tvPressureUnit.setText("Kg/cm\u00b2");
                car.TirePressureUnit = 4;
                break;
        }
        RelativeLayout rlPressureUnit = (RelativeLayout) root.findViewById(R.id.rlPressureUnit);
        rlPressureUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WheelMonitorSettingFragment.this.showPressureUnitDialog(root, tvPressureUnit, car);
            }
        });
        LinearLayout llFrontPressureValue = (LinearLayout) root.findViewById(R.id.llFrontPressureValue);
        // Range bars are created in code, not in the layout, so the old bar must be removed before
        // a new one is added; otherwise each redraw would stack another bar in this container.
        llFrontPressureValue.removeAllViews();
        final TextView tvFrontMin = (TextView) root.findViewById(R.id.tvFrontMin);
        final TextView tvFrontMax = (TextView) root.findViewById(R.id.tvFrontMax);
        // The track spans 0 to 1500 for every car type; the per-type limits are enforced in the
        // listener below, not by the bar itself.
        final RangeSeekBar<Float> frontRange = new RangeSeekBar<>(0.0f, 1500.0f, requireContext());
        // The labels are filled from the car before the bar is built, so they show the stored
        // values even if the listener never fires.
        tvFrontMin.setText(UnitFormatter.formatPressureWithUnit(1, car, car.FrontTireMinPressure));
        tvFrontMax.setText(UnitFormatter.formatPressureWithUnit(1, car, car.FrontTireMaxPressure));
        frontRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {
                float minCeiling;
                float maxCeiling;
                float maxFloor;
                // Limits depend on whether CarType is below 6. The min thumb may not reach
                // minCeiling (250 / 760). The max thumb is held between maxFloor (280 / 490)
                // and maxCeiling (640 / 1500).
                if (car.CarType < 6.0d) {
                    minCeiling = 250.0f;
                } else {
                    minCeiling = 760.0f;
                }
                if (car.CarType < 6.0d) {
                    maxCeiling = 640.0f;
                } else {
                    maxCeiling = 1500.0f;
                }
                if (car.CarType < 6.0d) {
                    maxFloor = 280.0f;
                } else {
                    maxFloor = 490.0f;
                }
                // minGap keeps the thumbs at least 30 apart. The min thumb is checked first, then
                // the max thumb, and both checks use the raw values passed in, not the values just
                // clamped. Example with CarType 3: min 200 and max 220 give min 220 - 30 = 190,
                // because 200 ≥ 190. Then max 220 ≤ 280 gives max 280, so the car stores 190 and
                // 280.
                float minGap = 30.0f;
                if (minValue.floatValue() >= minCeiling) {
                    car.FrontTireMinPressure = minCeiling;
                    frontRange.setSelectedMinValue(Float.valueOf(minCeiling));
                    tvFrontMin.setText(UnitFormatter.formatPressureWithUnit(1, car, minCeiling));
                } else if (minValue.floatValue() >= maxValue.floatValue() - minGap) {
                    car.FrontTireMinPressure = maxValue.floatValue() - minGap;
                    frontRange.setSelectedMinValue(Float.valueOf(maxValue.floatValue() - minGap));
                    tvFrontMin.setText(UnitFormatter.formatPressureWithUnit(1, car, maxValue.floatValue() - minGap));
                } else {
                    car.FrontTireMinPressure = minValue.floatValue();
                    tvFrontMin.setText(UnitFormatter.formatPressureWithUnit(1, car, minValue.floatValue()));
                }
                if (maxValue.floatValue() <= maxFloor) {
                    car.FrontTireMaxPressure = maxFloor;
                    frontRange.setSelectedMaxValue(Float.valueOf(maxFloor));
                    tvFrontMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxFloor));
                } else if (maxValue.floatValue() > maxCeiling) {
                    car.FrontTireMaxPressure = maxCeiling;
                    frontRange.setSelectedMaxValue(Float.valueOf(maxCeiling));
                    tvFrontMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxCeiling));
                } else if (maxValue.floatValue() <= minValue.floatValue() + minGap) {
                    car.FrontTireMaxPressure = minValue.floatValue() + minGap;
                    frontRange.setSelectedMaxValue(Float.valueOf(minValue.floatValue() + minGap));
                    tvFrontMax.setText(UnitFormatter.formatPressureWithUnit(1, car, minValue.floatValue() + minGap));
                } else {
                    car.FrontTireMaxPressure = maxValue.floatValue();
                    tvFrontMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxValue.floatValue()));
                }
            }
        });
        // The thumbs are placed from the stored car values after the listener is attached, and the
        // bar then goes into the emptied container.
        frontRange.setSelectedMinValue(Float.valueOf(car.FrontTireMinPressure));
        frontRange.setSelectedMaxValue(Float.valueOf(car.FrontTireMaxPressure));
        llFrontPressureValue.addView(frontRange);
        final SeekBar sbFrontTemp = (SeekBar) root.findViewById(R.id.sbFrontTemp);
        final TextView tvFrontTemp = (TextView) root.findViewById(R.id.tvFrontTemp);
        // The temperature bar scale depends on CarType. Below 6 it uses 100 steps, 5 per degree
        // from 60, covering 60..80; for example 80 gives progress (80 - 60) * 5 = 100. Otherwise
        // it uses 130 steps, 2 per degree, covering 60..125; for example 100 gives progress 80.
        if (car.CarType < 6.0d) {
            tvFrontTemp.setText(UnitFormatter.formatTemperature(car, car.FrontTemperature));
            sbFrontTemp.setMax(100);
            sbFrontTemp.setProgress(Math.round(car.FrontTemperature - 60.0f) * 5);
        } else {
            tvFrontTemp.setText(UnitFormatter.formatTemperature(car, car.FrontTemperature));
            sbFrontTemp.setMax(130);
            sbFrontTemp.setProgress(Math.round(car.FrontTemperature - 60.0f) * 2);
        }
        sbFrontTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.d("Temp Range", "Limit:" + String.valueOf(progress));
                if (car.CarType < 6.0d) {
                    // Integer division reverses the scale and drops fractions: progress 37 gives
                    // 37 / 5 + 60 = 67, so only every fifth step changes the stored value.
                    int temperature = (progress / 5) + 60;
                    tvFrontTemp.setText(UnitFormatter.formatTemperature(car, temperature));
                    car.FrontTemperature = temperature;
                    return;
                }
                // CarType 6 and above uses two steps per degree; for example progress 81 gives 81
                // / 2 + 60 = 100.
                int temperature = (progress / 2) + 60;
                tvFrontTemp.setText(UnitFormatter.formatTemperature(car, temperature));
                car.FrontTemperature = temperature;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        LinearLayout llRearPressureValue = (LinearLayout) root.findViewById(R.id.llRearPressureValue);
        // Removed for the same reason as the front bar, so redraws don't pile up rear bars.
        llRearPressureValue.removeAllViews();
        TextView tvRearMin = (TextView) root.findViewById(R.id.tvRearMin);
        TextView tvRearMax = (TextView) root.findViewById(R.id.tvRearMax);
        tvRearMin.setText(UnitFormatter.formatPressureWithUnit(1, car, car.RearTireMinPressure));
        tvRearMax.setText(UnitFormatter.formatPressureWithUnit(1, car, car.RearTireMaxPressure));
        RangeSeekBar<Float> rearRange = new RangeSeekBar<>(0.0f, 1500.0f, requireContext());
        // Same clamping as the front listener, applied to the rear fields: limits are chosen by
        // CarType, min is checked before max against the raw thumb values, and 30 is kept between
        // them.
        rearRange.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {
                float minCeiling;
                float maxCeiling;
                float maxFloor;
                if (car.CarType < 6.0d) {
                    minCeiling = 250.0f;
                } else {
                    minCeiling = 760.0f;
                }
                if (car.CarType < 6.0d) {
                    maxCeiling = 640.0f;
                } else {
                    maxCeiling = 1500.0f;
                }
                if (car.CarType < 6.0d) {
                    maxFloor = 280.0f;
                } else {
                    maxFloor = 490.0f;
                }
                float minGap = 30.0f;
                if (minValue.floatValue() >= minCeiling) {
                    car.RearTireMinPressure = minCeiling;
                    rearRange.setSelectedMinValue(Float.valueOf(minCeiling));
                    tvRearMin.setText(UnitFormatter.formatPressureWithUnit(1, car, minCeiling));
                } else if (minValue.floatValue() >= maxValue.floatValue() - minGap) {
                    car.RearTireMinPressure = maxValue.floatValue() - minGap;
                    rearRange.setSelectedMinValue(Float.valueOf(maxValue.floatValue() - minGap));
                    tvRearMin.setText(UnitFormatter.formatPressureWithUnit(1, car, maxValue.floatValue() - minGap));
                } else {
                    car.RearTireMinPressure = minValue.floatValue();
                    tvRearMin.setText(UnitFormatter.formatPressureWithUnit(1, car, minValue.floatValue()));
                }
                if (maxValue.floatValue() <= maxFloor) {
                    car.RearTireMaxPressure = maxFloor;
                    rearRange.setSelectedMaxValue(Float.valueOf(maxFloor));
                    tvRearMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxFloor));
                } else if (maxValue.floatValue() > maxCeiling) {
                    car.RearTireMaxPressure = maxCeiling;
                    rearRange.setSelectedMaxValue(Float.valueOf(maxCeiling));
                    tvRearMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxCeiling));
                } else if (maxValue.floatValue() <= minValue.floatValue() + minGap) {
                    car.RearTireMaxPressure = minValue.floatValue() + minGap;
                    rearRange.setSelectedMaxValue(Float.valueOf(minValue.floatValue() + minGap));
                    tvRearMax.setText(UnitFormatter.formatPressureWithUnit(1, car, minValue.floatValue() + minGap));
                } else {
                    car.RearTireMaxPressure = maxValue.floatValue();
                    tvRearMax.setText(UnitFormatter.formatPressureWithUnit(1, car, maxValue.floatValue()));
                }
            }
        });
        rearRange.setSelectedMinValue(Float.valueOf(car.RearTireMinPressure));
        rearRange.setSelectedMaxValue(Float.valueOf(car.RearTireMaxPressure));
        llRearPressureValue.addView(rearRange);
        final TextView tvRearTemp = (TextView) root.findViewById(R.id.tvRearTemp);
        final SeekBar sbRearTemp = (SeekBar) root.findViewById(R.id.sbRearTemp);
        // Same scale as the front temperature bar: 5 steps per degree up to 100 below CarType 6,
        // otherwise 2 steps per degree up to 130.
        if (car.CarType < 6.0d) {
            tvRearTemp.setText(UnitFormatter.formatTemperature(car, car.RearTemperature));
            sbRearTemp.setMax(100);
            sbRearTemp.setProgress(Math.round(car.RearTemperature - 60.0f) * 5);
        } else {
            tvRearTemp.setText(UnitFormatter.formatTemperature(car, car.RearTemperature));
            sbRearTemp.setMax(130);
            sbRearTemp.setProgress(Math.round(car.RearTemperature - 60.0f) * 2);
        }
        sbRearTemp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirrors the front temperature listener but writes RearTemperature.
                if (car.CarType < 6.0d) {
                    int temperature = (progress / 5) + 60;
                    tvRearTemp.setText(UnitFormatter.formatTemperature(car, temperature));
                    car.RearTemperature = temperature;
                    return;
                }
                int temperature = (progress / 2) + 60;
                tvRearTemp.setText(UnitFormatter.formatTemperature(car, temperature));
                car.RearTemperature = temperature;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Restore writes the defaults into the car in memory only; like any other edit, they reach
        // storage through hasData.
        Button btnRestore = (Button) root.findViewById(R.id.btnRestore);
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebServiceDO.CarElementDO currentCar = ((MainActivity) WheelMonitorSettingFragment.this.requireActivity()).getSelectedCar();
                // By the dialog mappings above, codes 1 and 2 are °C and psi.
                currentCar.TemperatureUnit = 1;
                currentCar.TirePressureUnit = 2;
                // The defaults for each CarType fit that type's limits. The mins 180 and 690 are
                // below minCeiling, and the maxes 300 and 1034 lie between maxFloor and
                // maxCeiling, with the 30 gap kept. The temperatures 80 and 100 fall within the
                // 60..80 and 60..125 bar ranges.
                if (currentCar.CarType < 6.0d) {
                    currentCar.FrontTemperature = 80.0f;
                    currentCar.RearTemperature = 80.0f;
                    currentCar.FrontTireMaxPressure = 300.0f;
                    currentCar.FrontTireMinPressure = 180.0f;
                    currentCar.RearTireMaxPressure = 300.0f;
                    currentCar.RearTireMinPressure = 180.0f;
                } else {
                    currentCar.FrontTemperature = 100.0f;
                    currentCar.RearTemperature = 100.0f;
                    currentCar.FrontTireMaxPressure = 1034.0f;
                    currentCar.FrontTireMinPressure = 690.0f;
                    currentCar.RearTireMaxPressure = 1034.0f;
                    currentCar.RearTireMinPressure = 690.0f;
                }
                // Redraws so the units, labels and bars reflect the defaults; setupViews reads the
                // car from the activity again.
                WheelMonitorSettingFragment.this.setupViews(root);
            }
        });
        ((MainActivity) requireActivity()).setTitleRes(R.string.monitor_title);
    }
}
