/*
 * Shows a picker of seven car layouts for the device number passed in, and turns a tap into a new
 * saved car. Each button builds a car with a fresh random CarId and its own CarType, saves it and
 * marks it selected through MainActivity, then opens a fragment for that layout. showIllustration
 * shows a one-time hint dialog in portrait, keyed by a string that is stored as a PreferenceStore
 * flag. In landscape, only the key used after button taps triggers a one-time delayed toolbar
 * refresh instead. setupViews must store carNumber before any tap, because every listener reads
 * that field when it fires.
 */
package com.elsalia.tpms.app;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.UUID;

public class AddCarFragment extends BaseFragment {

    /***
     * 從 bundle 取出對應資料
     */
    private String carNumber = null;

    /**
     * Stores carNumber under "BUNDLE_CAR_NUM", the same key setupViews reads back, so the two
     * strings must stay equal.
     */
    public static AddCarFragment newInstance(String carNumber) {

        AddCarFragment addCarFragment = new AddCarFragment();

        Bundle args = new Bundle();
        args.putString("BUNDLE_CAR_NUM", carNumber);
        addCarFragment.setArguments(args);
        return addCarFragment;
    }

    /**
     * Listeners read the carNumber field when tapped rather than capturing it here, so the
     * argument is assigned first and then used by every button.
     */
    @Override
    protected void setupViews(View view) {

        // If getActivity() is null, no button is wired and neither the title nor the illustration is set.
        if (getActivity() == null) return;

        // If getArguments() is null, carNumber stays null and every car built here gets a null DeviceId.
        if (getArguments() != null) carNumber = getArguments().getString("BUNDLE_CAR_NUM");

        // Every button runs the same order: createCarElement saves the car, setSelectedCar hands
        // the same object to MainActivity, showFragment opens the layout screen, and only then is
        // the hint offered. For 3.1, createCarElement leaves the pressure limits unset because 3.1
        // is not above 4.0.
        view.findViewById(R.id.btnWheel3_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 3.1;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                ThreeWheelFragment fragment = ThreeWheelFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                // The hint after a tap uses a different key from the one shown when the screen
                // opens. Its flag is set on first display, so later taps on any button show
                // nothing in portrait.
                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        view.findViewById(R.id.btnWheel2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 2.0;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                TwoWheelFragment fragment = TwoWheelFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        view.findViewById(R.id.btnWheel4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 4.0;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                WheelFourFragment fragment = WheelFourFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        view.findViewById(R.id.btnWheel3_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 3.2;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                ThreeWheelAltFragment fragment = ThreeWheelAltFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        // 6.1 is above 4.0, so this car gets the preset front and rear pressure and temperature
        // limits.
        view.findViewById(R.id.btnWheel6_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 6.1;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                WheelSixFirstFragment fragment = WheelSixFirstFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        view.findViewById(R.id.btnWheel6_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 6.2;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                WheelSixSecondFragment fragment = WheelSixSecondFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        // 38.0 also exceeds 4.0 and gets the same preset limits as the six-wheel types.
        view.findViewById(R.id.btnWheel38).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double carType = 38.0;
                WebServiceDO.CarElementDO car = createCarElement(carType, carNumber);
                WheelFragment fragment = WheelFragment.newInstance(car);
                //set selected car
                ((MainActivity) requireActivity()).setSelectedCar(car);
                ((MainActivity) requireActivity()).showFragment(fragment);

                showIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
            }
        });

        ((MainActivity) requireActivity()).setSettingListener(null);
        ((MainActivity) requireActivity()).setTitleRes(R.string.add_title);

        // Offered on every setupViews, but it appears only until its own flag is set on first
        // portrait display.
        showIllustration(R.drawable.illustration_1, "f8180c83-3ee8-4e73-982c-1c85e4393990");
    }

    /**
     * Re-applies the title each time data loads, independent of the title set in setupViews.
     */
    @Override
    protected void loadData() {
        ((MainActivity) requireActivity()).setTitleRes(R.string.add_title);
    }

    /***
     * 產出車子資料
     */
    private WebServiceDO.CarElementDO createCarElement(double carType, String carNumber) {
        // CarElementDO is an inner class, so Java needs an enclosing WebServiceDO instance, and a
        // new one is made just for this.
        WebServiceDO.CarElementDO car = new WebServiceDO().new CarElementDO();
        car.DeviceId = carNumber;
        // A new random id on each call, so tapping a button twice saves two separate cars with the
        // same DeviceId.
        car.CarId = String.valueOf(UUID.randomUUID());
        car.CarType = carType;
        // The test is strictly above 4.0: types 2.0, 3.1, 3.2 and 4.0 keep the object's default
        // limits, while 6.1, 6.2 and 38.0 get 1034/690 pressure and 100 temperature for both
        // axles.
        if (carType > 4.0) {
            car.FrontTireMaxPressure = 1034.0F;
            car.FrontTireMinPressure = 690.0F;
            car.FrontTemperature = 100.0F;
            car.RearTireMaxPressure = 1034.0F;
            car.RearTireMinPressure = 690.0F;
            car.RearTemperature = 100.0F;
        }

        ((MainActivity) requireActivity()).saveCar(car);

        // The returned car is the same object that was just saved, and the caller then marks it as
        // selected.
        return car;
    }

    /***
     * 回傳對應畫面配置
     * @param inflater LayoutInflater
     * @param container view container
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout_ attributes on the XML root are not resolved
        // against container.
        return inflater.inflate(R.layout.fragment_add_car, null);
    }

    /***
     * 準備要 apply 進資料庫的資料
     */
    @Override
    protected boolean hasData() {
        // Always false: each car is already saved in createCarElement when a button is tapped.
        return false;
    }

    /**
     * The illustration argument is both the preference key and the gate for the landscape branch.
     * Either way a flag is written the first time, so each branch acts at most once per key.
     */
    private void showIllustration(final int imageRes, final String illustration) {
        final PreferenceStore prefStore = PreferenceStore.getInstance(requireContext());

        try {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { //portrait
                if (!prefStore.getFlag(illustration)) {
                    final androidx.appcompat.app.AppCompatDialog illustrationDialog = new androidx.appcompat.app.AppCompatDialog(requireContext(), R.style.NoTitleDialog);
                    // A transparent window, so only the inflated layout is visible around the image.
                    illustrationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_illustration, null);
                    illustrationDialog.setContentView(view);

                    ImageView ivIllustration = (ImageView) illustrationDialog.findViewById(R.id.ivIllustration);
                    ivIllustration.setImageResource(imageRes);
                    ivIllustration.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (null != illustrationDialog && illustrationDialog.isShowing()) {
                                illustrationDialog.dismiss();
                            }
                        }
                    });

                    if (!illustrationDialog.isShowing()) {
                        illustrationDialog.show();
                    }
                    // Set right after show() rather than on dismiss, so the hint counts as seen
                    // even if the dialog closes another way.
                    prefStore.setFlag(illustration);
                }
            } else { //landscape
                // In landscape the opening-screen key does nothing and its portrait flag stays
                // unset, so that hint can still appear later in portrait.
                if ("f8fadf9a-3d5d-4876-92f9-8cd89a1894e0".equals(illustration)) {
                    // The "-land" suffix keeps this one-time flag separate from the portrait flag
                    // for the same key.
                    if (!prefStore.getFlag(illustration + "-land")) {
                        if (getActivity() != null) {
                            ((MainActivity) requireActivity()).scheduleToolbarRefresh(600L);
                        }
                        // The flag is set even when getActivity() was null and the refresh was skipped, so
                        // that refresh is not retried.
                        prefStore.setFlag(illustration + "-land");
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while building or showing the dialog is printed and dropped.
            // Navigation already happened before this call, so a tap still completes.
            ex.printStackTrace();
        }
    }
}
