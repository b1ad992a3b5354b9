/*
 * Returns true when the package manager reports the FEATURE_CAMERA_ANY system feature, meaning the
 * device has at least one camera of any kind.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.pm.PackageManager;

public class CameraUtils {
    public static boolean hasCamera (Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return true;
        } else {
            return false;
        }
    }
}
