package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /**
     * Launches the app as Android would and enters offline: the main screen opens on a new
     * 4-wheel car.
     */
    static MainActivity startOffline() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        HomeActivity home = (HomeActivity) Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        home.findViewById(R.id.btnOffline).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void offlineStartShowsTheFourWheelPage() {
        MainActivity main = startOffline();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof WheelFourFragment);
        for (int id : new int[]{R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4}) {
            TextView number = main.findViewById(id).findViewById(R.id.tvNo);
            assertTrue(number.isShown());
        }
        assertEquals(4.0, main.getSelectedCar().CarType, 0);
        assertEquals("Car 1", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }
}
