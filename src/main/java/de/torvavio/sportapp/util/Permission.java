/*
 * Checks an Android runtime permission and asks for it when it is not yet granted.
 */
package de.torvavio.sportapp.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.torvavio.sportapp.R;

/**
 * An utility class for checking and requesting permissions.
 */
public abstract class Permission {

    /**
     * Returns true at once if granted. Otherwise it shows a toast naming the permission when the
     * platform says a rationale should be shown, then starts the request with request code 0.
     * requestPermissions is asynchronous and the user's answer arrives later through the
     * activity's callback, so the final check reports the state at the moment it runs.
     */
    public static boolean checkPermission(Activity activity, String permission) {

        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // invoke permission activity
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            String msg = activity.getString(R.string.MsgPermission) + " " + permission;
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[] { permission}, 0);
        permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return (permissionCheck == PackageManager.PERMISSION_GRANTED);
    }
}
