/*
 * Covers settings that reach storage or the system. These are trimming the CSV log by age, and the
 * record interval feeding both the repeating alarm and the trim run by AlarmUp. Also covered are
 * saving the voice alert switch on Back, storing a picked alert sound per car, and sharing the log
 * through a content URI. log writes Log.csv in the app's files directory with one line per row,
 * and minutesAgo stamps rows relative to now in the format the log uses.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.Switch;

import com.elsalia.tpms.utility.AlarmUp;
import com.elsalia.tpms.utility.PreferenceStore;
import com.saicmotor.tpms.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import app.common.util.LogFileTrimmer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public FreshProcess freshProcess = new FreshProcess();

    /**
     * Formats now minus the given minutes as yyyy-MM-dd HH:mm:ss. The long multiplier keeps the
     * millisecond product from overflowing int.
     */
    static String minutesAgo(int minutes) {
        return DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date(System.currentTimeMillis() - minutes * 60000L)).toString();
    }

    /**
     * Overwrites Log.csv on each call, so each scenario starts with only the rows given.
     */
    static File log(String... rows) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Log.csv");
        try (FileWriter writer = new FileWriter(file)) {
            for (String row : rows) {
                writer.write(row + "\n");
            }
        }
        return file;
    }

    @Test
    public void theLogKeepsOnlyRowsNewerThanTheInterval() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = log("Date Time,Id,Tempature,Pressure,Battery",
                minutesAgo(10) + ",\t001A2,25,250.0,0",
                minutesAgo(90) + ",\t001A2,25,250.0,0",
                "short,row");
        // The interval is 60 minutes. The header and the 10-minute row stay, the 90-minute row
        // goes, and the two-field row is dropped, leaving two lines; true means the log remains.
        assertTrue(new LogFileTrimmer().trimLogFile(context, file, 60));
        List<String> rows = Files.readAllLines(file.toPath());
        assertEquals(2, rows.size());
        assertEquals("Date Time,Id,Tempature,Pressure,Battery", rows.get(0));
        // Only the first 13 characters, the date and hour, are compared, so a minute passing
        // between the write and the check does not fail the test.
        assertTrue(rows.get(1).startsWith(minutesAgo(10).substring(0, 13)));

        // no dated row newer than the interval: the header row stays
        file = log("Date Time,Id,Tempature,Pressure,Battery", minutesAgo(90) + ",\t001A2,25,250.0,0");
        assertTrue(new LogFileTrimmer().trimLogFile(context, file, 60));
        assertEquals(1, Files.readAllLines(file.toPath()).size());

        // only rows with too few fields: the log goes
        file = log(minutesAgo(90) + ",\t001A2");
        // When no usable row remains the file is deleted and false is returned; a second call on
        // the missing file also returns false.
        assertFalse(new LogFileTrimmer().trimLogFile(context, file, 60));
        assertFalse(file.exists());
        assertFalse(new LogFileTrimmer().trimLogFile(context, file, 60));
    }

    @Test
    public void theChosenRecordIntervalReachesTheTrim() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        WheelSettingsTest.click(main, R.id.btnSetting);
        WheelSettingsTest.click(main, R.id.rlRecordInterval);
        // Position 0 in the picker is the 60-minute choice. It is stored and used as the alarm's
        // repeat interval, 60 × 60000 = 3,600,000 ms.
        WheelSettingsTest.pick(0);                           // 60 minutes
        assertEquals(60, PreferenceStore.getInstance(main).getRecordInterval());
        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        assertEquals(60 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

        File file = log("Date Time,Id,Tempature,Pressure,Battery",
                minutesAgo(30) + ",\t001A2,25,250.0,0",
                minutesAgo(120) + ",\t001A2,25,250.0,0");
        // Runs the alarm's receiver by hand. With the stored 60 minutes, the 120-minute row is
        // trimmed and the header and 30-minute row remain.
        new AlarmUp().onReceive(main, new Intent(main, AlarmUp.class));
        assertEquals(2, Files.readAllLines(file.toPath()).size());
    }

    @Test
    public void theBackKeySavesTheVoiceAlertSwitch() {
        MainActivity main = AppStartTest.startOffline();
        WheelSettingsTest.click(main, R.id.btnSetting);
        ((Switch) main.findViewById(R.id.swSwitch)).setChecked(false);
        // Back is sent as a key event rather than a click, so the switch must be saved on the key
        // path; settle runs the return to the four-wheel page.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        CarMenuTest.settle();
        assertFalse(PreferenceStore.getInstance(main).getMonitorCarElement().AlertStatus);
        assertTrue(CarMenuTest.page(main) instanceof WheelFourFragment);
    }

    @Test
    public void aPickedAlertSoundIsStoredForTheCar() {
        MainActivity main = AppStartTest.startOffline();
        WheelSettingsTest.click(main, R.id.btnSetting);
        Uri tone = Uri.parse("content://settings/system/notification_sound");
        // The request code 5 is passed as given. The picked URI must land both in the per-car
        // alarm preference and on the selected car's Ring.
        main.onActivityResult(5, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        String carId = main.getSelectedCar().CarId;
        assertEquals(tone.toString(), PreferenceStore.getInstance(main).getAlarm(carId));
        assertEquals(tone.toString(), main.getSelectedCar().Ring);
    }

    @Test
    public void theLogIsSharedThroughTheFileProvider() throws Exception {
        MainActivity main = AppStartTest.startOffline();
        log("Date Time,Id,Tempature,Pressure,Battery", minutesAgo(1) + ",\t001A2,25,250.0,0");
        WheelSettingsTest.click(main, R.id.btnSetting);
        WheelSettingsTest.click(main, R.id.btnSendSetting);
        // The share is wrapped in a chooser. The ACTION_SEND intent inside carries the log as a
        // content URI from the FileProvider authority, not as a file path.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", log.getScheme());
        assertEquals("com.saicmotor.tpms.app.provider", log.getAuthority());
        assertTrue(log.getPath().endsWith("Log.csv"));
    }
}
