/*
 * Drives the wheel setting pages of a Robolectric-hosted MainActivity: the pressure limit bars,
 * the unit pickers, and the adjust pages that move sensor serials between wheel locations. The
 * static helpers act on real views and build on one another. Click and pick call
 * CarMenuTest.settle after each tap. Drag turns kPa values into x positions on a RangeSeekBar.
 * Drop sends a touch to one wheel and drag events to another. Each test starts offline, changes
 * the selected car through the UI, saves with the home button, and then reads the selected car
 * back to check what was stored.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.common.util.RangeSeekBar;

@RunWith(RobolectricTestRunner.class)
public class WheelSettingsTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /**
     * Every click is followed by CarMenuTest.settle, and the tests rely on that pairing: they look
     * up views of the page a click opened straight after calling this helper.
     */
    static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        CarMenuTest.settle();
    }

    static void pick(int item) {
        // Acts on whichever dialog was shown last, so it must be called straight after the click
        // that opens the list; item is the zero-based row.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
        CarMenuTest.settle();
    }

    static RangeSeekBar<?> bar(MainActivity main, int holder) {
        // Assumes the bar is the first child of the holder layout; any other view in that place
        // fails the cast.
        return (RangeSeekBar<?>) ((ViewGroup) main.findViewById(holder)).getChildAt(0);
    }

    static void touch(View view, int action, float x) {
        // Each call builds a fresh event with down time 0, the current uptime as event time and y
        // at the view's vertical middle, so only the action and x differ between calls.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    /** Drags a thumb of the 0..1500 kPa bar from one value to another (thumbs sit one 32 px thumb in). */
    static void drag(RangeSeekBar<?> bar, float from, float to) {
        // The track leaves one 32 px thumb on each side, so a value maps to x = 32 + value / 1500
        // × span; on a 1000 px bar the span is 936 and 300 kPa lands at 32 + 0.2 × 936 = 219.2 px.
        // The down goes to from, so from must be a thumb's current value for the drag to move that
        // thumb.
        float span = bar.getWidth() - 2 * 32f;
        touch(bar, MotionEvent.ACTION_DOWN, 32f + from / 1500f * span);
        touch(bar, MotionEvent.ACTION_MOVE, 32f + to / 1500f * span);
        touch(bar, MotionEvent.ACTION_UP, 32f + to / 1500f * span);
    }

    /** Settings → wheel setting, from the monitor page of the selected car. */
    static void openLimits(MainActivity main) {
        // The settings button is on the monitor page and the wheel setting button on the settings
        // page, so this works only when the monitor page is showing.
        click(main, R.id.btnSetting);
        click(main, R.id.btnWheelSetting);
    }

    @Test
    public void limitsAndUnitsAreSavedAndShownOnTheMonitorPage() {
        MainActivity main = AppStartTest.startOffline();
        WebServiceDO.CarElementDO car = LiveMonitoringTest.monitorCar(main);
        // Set before the page opens, so the lower thumb starts at 210 kPa, where the second drag
        // below begins.
        car.FrontTireMinPressure = 210;
        openLimits(main);
        click(main, R.id.rlPressureUnit);
        // Rows are zero-based but the stored unit codes start at 1: this row saves
        // TirePressureUnit 1 and the second row of the temperature list saves TemperatureUnit 2,
        // as checked after saving.
        pick(0);                                            // kPa
        click(main, R.id.rlTempUnit);
        pick(1);                                            // F
        // Starting at 300 takes hold of the upper thumb, which ends at the 350 asserted after
        // saving; the lower thumb has to stay at 210, so a drag moves only the thumb it starts on.
        drag(bar(main, R.id.llFrontPressureValue), 300, 350);
        assertEquals(210f, main.getSelectedCar().FrontTireMinPressure, 0);
        drag(bar(main, R.id.llFrontPressureValue), 210, 200);
        // The minimum label already carries the unit picked above, before anything is saved.
        assertTrue(((TextView) main.findViewById(R.id.tvFrontMin)).getText().toString().endsWith(" kPa"));

        // From the limits page the home button saves and returns to Settings, as the next
        // assertion checks.
        click(main, R.id.ivHome);                            // save
        assertTrue(CarMenuTest.page(main) instanceof SettingFragment);
        car = main.getSelectedCar();
        // The tolerance of 2 kPa allows for dragged values that go through pixel coordinates and
        // back, so they need not land exactly on 350 and 200.
        assertEquals(350, car.FrontTireMaxPressure, 2);
        assertEquals(200, car.FrontTireMinPressure, 2);
        assertEquals(1, car.TirePressureUnit);
        assertEquals(2, car.TemperatureUnit);

        click(main, R.id.ivHome);                            // back to the monitor page
        // Going home starts a service; the test takes it from the application's queue of started
        // services and starts its scan before sending a reading.
        LiveMonitoringTest.startScan(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        LiveMonitoringTest.advertise(LiveMonitoringTest.TYPE_ONE, 0x01A2, 0x41, 100);
        View wheel = main.findViewById(R.id.icl1);
        // In kPa the pressure shows with no unit text, and 77 ˚F is what 25 °C formats to in
        // Fahrenheit (25 × 9 / 5 + 32), so both saved units reach the monitor page.
        assertEquals("250.0", ((TextView) wheel.findViewById(R.id.tvWheelPressure)).getText().toString());
        assertEquals("77 ˚F", ((TextView) wheel.findViewById(R.id.tvWheelTemp)).getText().toString());
    }

    @Test
    public void thePressureWindowKeepsTheBoundsOfTheCarType() {
        MainActivity main = AppStartTest.startOffline();
        openLimits(main);
        RangeSeekBar<?> front = bar(main, R.id.llFrontPressureValue);
        WebServiceDO.CarElementDO car = main.getSelectedCar();
        // Each asserted value is where the bar stops for this car type, not the drag's target: a
        // minimum sent to 600 stops at 250, a maximum sent to 1200 stops at 640, and one sent to
        // 100 stops at 280. Every drag starts at the car's current value, so it takes hold of the
        // intended thumb.
        drag(front, car.FrontTireMinPressure, 600);
        assertEquals(250f, car.FrontTireMinPressure, 0);
        drag(front, car.FrontTireMaxPressure, 1200);
        assertEquals(640f, car.FrontTireMaxPressure, 0);
        drag(front, car.FrontTireMaxPressure, 100);
        assertEquals(280f, car.FrontTireMaxPressure, 0);

        // A car of the 6_1 layout has limits of its own, checked on the rear bar, where the
        // minimum stops at 760 on its way to 1400.
        CarMenuTest.addCar(main, R.id.btnWheel6_1);
        openLimits(main);
        RangeSeekBar<?> rear = bar(main, R.id.llRearPressureValue);
        car = main.getSelectedCar();
        drag(rear, car.RearTireMinPressure, 1400);
        assertEquals(760f, car.RearTireMinPressure, 0);
        // The minimum comes back down to 300 first, so the maximum is not dragged below a minimum
        // still at 760 and stops at its own floor of 490.
        drag(rear, car.RearTireMinPressure, 300);
        drag(rear, car.RearTireMaxPressure, 100);
        assertEquals(490f, car.RearTireMaxPressure, 0);
    }

    /**
     * Adds one tire per location to the selected car with the serial "0000" plus the upper-case
     * hex location, so location 12 gets "0000C" and 3 gets "00003". The car is then put first and
     * selected again before settling, and the same mutated car object is returned.
     */
    static WebServiceDO.CarElementDO withSensors(MainActivity main, int... locations) {
        WebServiceDO.CarElementDO car = main.getSelectedCar();
        for (int location : locations) {
            WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
            tire.Location = location;
            tire.SerialNumber = "0000" + Integer.toHexString(location).toUpperCase();
            car.TireList.add(tire);
        }
        main.putCarFirst(car);
        main.selectCar(car);
        CarMenuTest.settle();
        return car;
    }

    /**
     * Returns the serial of the first tire at that location, or null when none is there; the
     * 38-wheel test relies on that null for the location it empties.
     */
    static String serialAt(MainActivity main, int location) {
        for (WebServiceDO.TireElementDO tire : main.getSelectedCar().TireList) {
            if (tire.Location == location) {
                return tire.SerialNumber;
            }
        }
        return null;
    }

    static void drop(View from, View to) {
        // The ACTION_DOWN on the source has to come first; the target then gets started, location
        // and drop events, and only the drop is built with true as its result.
        from.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 1, 1, 0, 0, 0, null, null, null, null, null, false));
        // Without this location event a drop swaps nothing, as aDropBeforeAnyMoveSwapsNothing
        // checks.
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_LOCATION, 1, 1, 0, 0, 0, null, null, null, null, null, false));
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, null, null, null, null, null, true));
    }

    /** Adds a car of the layout button, with sensors at the locations, and opens its wheel adjust page. */
    static void adjust(MainActivity main, int layoutButton, int... locations) {
        CarMenuTest.addCar(main, layoutButton);
        withSensors(main, locations);
        click(main, R.id.btnSetting);
        click(main, R.id.btnAdjustWheelSetting);
    }

    @Test
    public void twoWheelsOfAFourWheelCarAreSwapped() {
        MainActivity main = AppStartTest.startOffline();
        // The car that startOffline selects has four wheels, as the page class asserted below
        // shows, so sensors at 1 to 4 fill it.
        withSensors(main, 1, 2, 3, 4);
        click(main, R.id.btnSetting);
        click(main, R.id.btnAdjustWheelSetting);
        assertTrue(CarMenuTest.page(main) instanceof WheelAdjust4Fragment);
        // Dropping wheel 1 on wheel 4 exchanges their serials once saved through the home button;
        // wheel 2 is checked to show that nothing else moved.
        drop(main.findViewById(R.id.icl1), main.findViewById(R.id.icl4));
        click(main, R.id.ivHome);
        assertEquals("00004", serialAt(main, 1));
        assertEquals("00001", serialAt(main, 4));
        assertEquals("00002", serialAt(main, 2));
    }

    @Test
    public void aDropBeforeAnyMoveSwapsNothing() {
        MainActivity main = AppStartTest.startOffline();
        adjust(main, R.id.btnWheel6_1, 1, 2);
        assertTrue(CarMenuTest.page(main) instanceof WheelAdjust6AFragment);
        // The same steps as drop, but with no ACTION_DRAG_LOCATION between the start and the drop.
        main.findViewById(R.id.icl1).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        View to = main.findViewById(R.id.icl2);
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DRAG_STARTED, 1, 1, 0, 0, 0, null, null, null, null, null, false));
        to.dispatchDragEvent(DragEvent.obtain(DragEvent.ACTION_DROP, 1, 1, 0, 0, 0, null, null, null, null, null, true));
        click(main, R.id.ivHome);
        assertEquals("00001", serialAt(main, 1));
        assertEquals("00002", serialAt(main, 2));
    }

    @Test
    public void twoWheelsOfA38WheelCarAreSwappedOnConfirm() {
        MainActivity main = AppStartTest.startOffline();
        adjust(main, R.id.btnWheel38, 3, 12);
        assertTrue(CarMenuTest.page(main) instanceof WheelGridFragment);
        // Location 20 has no sensor, so this is a move: after confirming, serial 00003 sits at 20,
        // location 3 holds none, and 12 keeps 0000C.
        click(main, R.id.tvWheel03);
        click(main, R.id.tvWheel20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog button is clicked directly rather than through click, so the settle has to be
        // called here.
        CarMenuTest.settle();
        click(main, R.id.ivHome);
        // one tap saves and goes back to Settings, not past it
        assertTrue(CarMenuTest.page(main) instanceof SettingFragment);
        assertEquals("00003", serialAt(main, 20));
        assertEquals("0000C", serialAt(main, 12));
        assertEquals(null, serialAt(main, 3));
    }
}
