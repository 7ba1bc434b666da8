/*
 * Base activity for runtime permission requests. askPermission finds the missing permissions and
 * reports at once if there are none. Otherwise it keeps the callback and message while the system
 * asks the user. onRequestPermissionsResult then reports the outcome and, on denial, offers a way
 * to the app's settings screen. Only one pending request is tracked at a time.
 */
package com.lt.plugin;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import io2019.dcloud1208.zkq8000.R;

public class PluginActivity extends AppCompatActivity {
    /**
     * Request code that tells this activity's permission results apart from others.
     */
    private static final int REQUEST_PERMISSIONS = 7001;
    private Permissions.Callback permissionCallback;
    private int permissionMessage;

    public boolean isFeatureEnabled(int featureId, boolean defValue) {
        // Ignores featureId and returns the default.
        return defValue;
    }

    public void askPermission(Permissions.Callback callback, int messageRes, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // When everything is already granted, the callback runs synchronously, before
            // askPermission returns.
            callback.onResult(true);
            return;
        }
        // A second request before the result arrives replaces this callback and message.
        permissionCallback = callback;
        permissionMessage = messageRes;
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS || permissionCallback == null) {
            return;
        }
        // An empty result, as when the request is interrupted, counts as denied; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Permissions.Callback callback = permissionCallback;
        // Cleared before the callback runs, so a new askPermission made from inside it is not
        // wiped.
        permissionCallback = null;
        if (!granted) {
            // The denial message comes from the caller's string resource, and Settings opens this
            // app's details page. The callback does not wait for the dialog.
            new AlertDialog.Builder(this).setMessage(getString(permissionMessage))
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", getPackageName(), null)));
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();
        }
        callback.onResult(granted);
    }
}
