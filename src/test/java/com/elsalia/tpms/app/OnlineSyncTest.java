/*
 * Drives sign-in and car synchronisation against a real TpmsWebService started on a free local
 * port for each test. startService points the app's SERVICE_HOST preference at that port and
 * reports Bluetooth LE as present. post sends form requests the way the app does, so tests can
 * seed or read the server's car lists directly. waitFor spins the main looper until background
 * replies land, and stopService drains the app's serial executor before stopping the server.
 * Together they check a stored list arriving on sign-in, a refused sign-in, importing offline
 * cars, and which copy wins by DataVersion.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;
import com.google.gson.JsonParser;
import com.saicmotor.tpms.app.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import tpms.service.TpmsWebService;

@RunWith(RobolectricTestRunner.class)
public class OnlineSyncTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    private HttpServer server;
    private String host;

    @Before
    public void startService() throws Exception {
        // Port 0 lets the system choose a free port, read back on the next line, so repeated runs
        // do not clash on a fixed one.
        server = TpmsWebService.start(0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        // commit writes synchronously, so the host is in place before any activity built later
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("SERVICE_HOST", host).commit();
        // Reports Bluetooth LE as available, so the activities built in each test see the device
        // as BLE-capable.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void stopService() throws Exception {
        // The app's requests queue on one executor: let them all reach this server before it
        // stops, so none runs on into the next test.
        CountDownLatch done = new CountDownLatch(1);
        // This countdown task queues behind everything already on SERIAL_EXECUTOR, so it runs only
        // after all earlier requests have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        server.stop(0);
    }

    /** Waits, running the main looper (and its clock), until background work has answered. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A 20-second budget. Each pass sleeps 50 ms and then settles the main looper, so
        // callbacks posted back by background work get to run; fail throws and ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
            CarMenuTest.settle();
        }
    }

    /** A request to the running service, as the app would send it. */
    String post(String method, String... form) throws Exception {
        // Builds a form-encoded body from name/value pairs, e.g. ("Email", "a b") becomes
        // "Email=a+b". Only values are encoded, and names go as given. form must have an even
        // length; an odd count throws ArrayIndexOutOfBoundsException on the last name.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + "/TPMS/Service/" + method).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Reading the input stream sends the request and waits for the reply. An error status
        // makes HttpURLConnection throw, which fails the test.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Builds the JSON car list the service stores. Each name is used for both CarId and DeviceId,
     * every car is CarType 4.0 with no tyres, and version becomes DataVersion. For example,
     * cars(500, "Van") gives one car under DataVersion 500. Names are inserted without escaping.
     */
    static String cars(long version, String... names) {
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            list.append(list.length() == 0 ? "" : ",").append("{\"CarId\":\"").append(name)
                    .append("\",\"DeviceId\":\"").append(name).append("\",\"CarType\":4.0,\"TireList\":[]}");
        }
        return "{\"CarList\":[" + list + "],\"DataVersion\":" + version + "}";
    }

    /** From the launcher: Sign in, type the e-mail and password, and tap the button. */
    static LoginActivity signIn(String email, String password) {
        // The login button only queues the LoginActivity intent, which is then built by hand from
        // the shadow's next started activity.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = (LoginActivity) Robolectric.buildActivity(LoginActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        // The tap starts sign-in in the background; callers then wait for its outcome, either a
        // started activity or a toast.
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    static MainActivity openMain(LoginActivity login) throws InterruptedException {
        // Waits with peek so the intent stays queued for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals("online", next.getStringExtra("LoginMode"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The page fragment appears in flContent only after background work, so the wait ends once
        // one is present.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.flContent) != null);
        return main;
    }

    @Test
    public void signInReceivesTheMembersStoredCars() throws Exception {
        // Seeds the server before sign-in, so the app can show this car only by downloading it.
        post("AllCarSetting", "Email", "kim@example.com", "DataVersion", "500", "AllCarJson", cars(500, "Van"));

        MainActivity main = openMain(signIn("kim@example.com", "secret"));

        PreferenceStore store = PreferenceStore.getInstance(main);
        assertEquals("online", store.getLoginMode());
        assertEquals("kim@example.com", store.getMemberEmail());
        assertEquals("Van", main.getSelectedCar().DeviceId);
    }

    @Test
    public void aRefusedSignInStaysOnTheScreen() throws Exception {
        // The password is empty, so sign-in is refused: the result is a toast, no started activity
        // and no stored member e-mail.
        LoginActivity login = signIn("kim@example.com", "");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("E-mail and password are required", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(PreferenceStore.getInstance(login).getMemberEmail());
    }

    @Test
    public void offlineCarsAreImportedAfterSigningIn() throws Exception {
        MainActivity offline = AppStartTest.startOffline();
        CarMenuTest.openMenu(offline);
        // Logging out of offline mode returns to HomeActivity. That intent and the Bluetooth
        // request after it are cleared so openMain sees only the next start.
        offline.findViewById(R.id.btnLogout).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
        shadowOf(offline).clearNextStartedActivities();       // its Bluetooth request

        MainActivity main = openMain(signIn("kim@example.com", "secret"));
        CarMenuTest.openMenu(main);
        assertTrue(main.findViewById(R.id.btnInto).isShown());
        main.findViewById(R.id.btnInto).performClick();
        // Success is checked on the server, whose car list must come to include the offline car
        // "Car 1". The checked exception from post is wrapped because BooleanSupplier cannot
        // throw.
        waitFor(() -> {
            try {
                return post("CarList", "Email", "kim@example.com").contains("Car 1");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Pulls ResponseData.DataVersion out of a CarList reply; the call throws if the reply lacks
     * it.
     */
    static long serverVersion(String reply) {
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("ResponseData").get("DataVersion").getAsLong();
    }

    @Test
    public void theNewerCopyWins() throws Exception {
        // the server's copy is newer: it replaces the stored one
        post("AllCarSetting", "Email", "kim@example.com", "DataVersion", "900", "AllCarJson", cars(900, "Server car"));
        PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        // Stores a phone copy at version 100 while the server holds 900, so sign-in must replace
        // it.
        store.setLoginMode("online");
        store.saveCarData(new com.elsalia.tpms.utility.WebServiceJsonParser().parseCarDO(
                "{\"ResponseCode\":200,\"ResponseData\":" + cars(100, "Phone car") + "}"));
        MainActivity main = openMain(signIn("kim@example.com", "secret"));
        assertEquals("Server car", main.getSelectedCar().DeviceId);

        // the stored copy is newer: it is uploaded
        WebServiceDO.CarDO stored = store.getCarData();
        // Now the phone copy at 5000 outranks the server's 1000, so a new online MainActivity must
        // upload it.
        stored.ResponseData.DataVersion = 5000;
        stored.ResponseData.CarList.get(0).DeviceId = "Renamed on the phone";
        store.saveCarData(stored);
        post("AllCarSetting", "Email", "kim@example.com", "DataVersion", "1000", "AllCarJson", cars(1000, "Server car"));
        // Built directly with the online LoginMode extra that openMain checks for, skipping
        // sign-in.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("LoginMode", "online")).setup();
        waitFor(() -> {
            try {
                return post("CarList", "Email", "kim@example.com").contains("Renamed on the phone");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The server's version after the upload is only checked to exceed 1000, not to equal 5000.
        assertTrue(serverVersion(post("CarList", "Email", "kim@example.com")) > 1000);
    }
}
