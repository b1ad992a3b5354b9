/*
 * Checks that live tyre readings reach the monitoring pages. On a 38-wheel car's grid, a wheel out
 * of limits takes the alert background. Both the four-wheel and 38-wheel pages keep updating after
 * a trip to Settings and back. The helpers read the pressure text inside a panel and the drawable
 * resource a wheel's background came from. Every test starts the app offline, drives the service
 * start the app queued into scanning, and then feeds advertisements through LiveMonitoringTest.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitorPagesTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /**
     * Reads the pressure label nested inside the given panel. The panel is a view id such as
     * R.id.icl1 whose layout holds a tvWheelPressure view.
     */
    static String pressure(MainActivity main, int panel) {
        return ((TextView) main.findViewById(panel).findViewById(R.id.tvWheelPressure)).getText().toString();
    }

    /**
     * Returns the resource id the wheel view's background drawable was created from, so tests
     * compare drawable resources rather than Drawable objects.
     */
    static int background(MainActivity main, int wheel) {
        return shadowOf(main.findViewById(wheel).getBackground()).getCreatedFromResId();
    }

    /**
     * The assertion in the middle proves Settings really opened, so the page found afterwards
     * shows a real round trip rather than a click that did nothing.
     */
    static void toSettingsAndBack(MainActivity main) {
        WheelSettingsTest.click(main, R.id.btnSetting);
        assertTrue(CarMenuTest.page(main) instanceof SettingFragment);
        WheelSettingsTest.click(main, R.id.ivHome);
    }

    @Test
    public void aWheelOutOfLimitsTurnsToTheAlertOnThe38WheelPage() {
        MainActivity main = AppStartTest.startOffline();
        CarMenuTest.addCar(main, R.id.btnWheel38);
        WheelSettingsTest.withSensors(main, 5);
        assertTrue(CarMenuTest.page(main) instanceof WheelFragment);
        // Takes the service start the app queued while the car was set up and drives it into
        // scanning; advertisements are sent only after this.
        LiveMonitoringTest.startScan(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // 250 kPa, below the 690 kPa minimum of a 38-wheel car
        LiveMonitoringTest.advertise(LiveMonitoringTest.TYPE_ONE, 0x0005, 0x41, 100);
        assertEquals(R.drawable.bk_wheel_alert, background(main, R.id.tvWheel05));
        // Only the out-of-limits wheel changes: its neighbour, which has no reading, must not
        // share the alert background.
        assertTrue(background(main, R.id.tvWheel06) != R.drawable.bk_wheel_alert);
        // Tapping the wheel shows its reading in panel icl2.
        WheelSettingsTest.click(main, R.id.tvWheel05);
        assertEquals("36.2", pressure(main, R.id.icl2));
    }

    @Test
    public void pagesKeepShowingReadingsAfterSettingsAndBack() {
        MainActivity main = AppStartTest.startOffline();
        LiveMonitoringTest.monitorCar(main);
        LiveMonitoringTest.startScan(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // The round trip happens before any reading, so the pressure shown below proves the page
        // reached after returning still receives readings.
        toSettingsAndBack(main);
        assertTrue(CarMenuTest.page(main) instanceof WheelFourFragment);
        LiveMonitoringTest.advertise(LiveMonitoringTest.TYPE_ONE, 0x01A2, 0x41, 100);
        assertEquals("36.2", pressure(main, R.id.icl1));

        CarMenuTest.addCar(main, R.id.btnWheel38);
        WheelSettingsTest.withSensors(main, 2);
        toSettingsAndBack(main);
        // The page's root view is held before the wheel tap and read from afterwards, so the
        // detail panel must sit inside this same page view.
        View page = CarMenuTest.page(main).getView();
        assertTrue(CarMenuTest.page(main) instanceof WheelFragment);
        // As in the first test, the sensor number given to withSensors is the id advertised, and
        // the wheel with that number takes the alert.
        LiveMonitoringTest.advertise(LiveMonitoringTest.TYPE_ONE, 0x0002, 0x41, 100);
        assertEquals(R.drawable.bk_wheel_alert, background(main, R.id.tvWheel02));
        WheelSettingsTest.click(main, R.id.tvWheel02);
        assertEquals("36.2", ((TextView) page.findViewById(R.id.icl2).findViewById(R.id.tvWheelPressure)).getText().toString());
    }
}
