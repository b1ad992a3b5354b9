/*
 * Builds, but does not show, a non-cancelable dialog that holds the progress layout. Back presses
 * and outside taps can't close it, so the caller must dismiss it.
 */
package com.elsalia.tpms.utility;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.saicmotor.tpms.app.R;

public class ProgressDialogs {
    public static AlertDialog createProgressDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ProgressAlertDialogStyle);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_progress);

        return builder.create();
    }
}
