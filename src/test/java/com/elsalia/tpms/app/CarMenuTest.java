package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elsalia.tpms.utility.WebServiceDO;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CarMenuTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Fragment page(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    /** Opens the sliding menu from the action bar's home button. */
    static RecyclerView openMenu(MainActivity main) {
        main.findViewById(R.id.ivHome).performClick();
        settle();
        return main.findViewById(R.id.recycler_view_menu);
    }

    static void addCar(MainActivity main, int layoutButton) {
        openMenu(main);
        main.findViewById(R.id.btnAdd).performClick();
        settle();
        main.findViewById(layoutButton).performClick();
        settle();
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addedCarsArePickedFromTheMenu() {
        MainActivity main = AppStartTest.startOffline();
        addCar(main, R.id.btnWheel2);
        assertTrue(page(main) instanceof TwoWheelFragment);
        addCar(main, R.id.btnWheel6_1);
        assertTrue(page(main) instanceof WheelSixFirstFragment);

        RecyclerView list = openMenu(main);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView name = row(list, 1).findViewById(R.id.tvCarName);
        assertEquals("Car 2", name.getText().toString());
        row(list, 1).performClick();
        settle();
        assertTrue(page(main) instanceof TwoWheelFragment);
        assertEquals(2.0, main.getSelectedCar().CarType, 0);
    }

    @Test
    public void deletingTheLastCarOpensAddCar() {
        MainActivity main = AppStartTest.startOffline();
        addCar(main, R.id.btnWheel38);
        assertTrue(page(main) instanceof WheelFragment);

        for (int left = 2; left > 0; left--) {
            RecyclerView list = openMenu(main);
            assertEquals(left, list.getAdapter().getItemCount());
            row(list, 0).findViewById(R.id.btnDelete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }
        assertTrue(page(main) instanceof AddCarFragment);
        assertEquals(0, openMenu(main).getAdapter().getItemCount());
    }

    @Test
    public void aBase64PictureShowsInItsRow() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        WebServiceDO.CarElementDO car = main.getSelectedCar();
        car.Picture = Base64.encodeToString(png.toByteArray(), Base64.DEFAULT);
        main.putCarFirst(car);

        RecyclerView list = openMenu(main);
        ImageView image = row(list, 0).findViewById(R.id.ivCarImage);
        long end = System.currentTimeMillis() + 10000;
        while (image.getDrawable() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            settle();
        }
        assertNotNull(image.getDrawable());
    }
}
