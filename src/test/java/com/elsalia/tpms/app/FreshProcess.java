package com.elsalia.tpms.app;

import com.bumptech.glide.Glide;
import com.elsalia.tpms.utility.PreferenceStore;

import org.altbeacon.beacon.BeaconManager;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric gives each test a new application in the same JVM: this clears the process-wide
 * singletons, as a new process would have them.
 */
public class FreshProcess extends ExternalResource {

    @Override
    protected void before() throws Exception {
        // Bound to this test's application at once, under the lock of getInstance, so a timer
        // left running by an earlier test can't bind it to that test's preferences.
        synchronized (PreferenceStore.class) {
            clear(PreferenceStore.class, "instance");
            PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
        }
        clear(BeaconManager.class, "instance");
        Glide.tearDown();
        GlobalParams.sAllCorrectBlocked = false;
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
