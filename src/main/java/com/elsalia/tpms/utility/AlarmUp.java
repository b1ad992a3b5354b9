package com.elsalia.tpms.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.util.LogFileTrimmer;

import java.io.File;

/**
 * On each broadcast, trims Log.csv in the app's files directory to the record interval (minutes,
 * 1440 by default). Failures are only printed.
 */
public class AlarmUp extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        File savedLog = new File(context.getFilesDir().getAbsolutePath() + "/Log.csv");
        LogFileTrimmer logFileTrimmer = new LogFileTrimmer();
        try {
            logFileTrimmer.trimLogFile(context, savedLog, PreferenceStore.getInstance(context).getRecordInterval());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
