package com.rallato.rallato.Utils;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for a runtime permission.
 */
public class PermissionUtils {

    /**
     * The answer goes to the activity's onRequestPermissionsResult under requestId.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
