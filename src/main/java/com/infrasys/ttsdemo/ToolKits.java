package com.infrasys.ttsdemo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class ToolKits {
    private static final int REQUEST_MAIN_PERMISSIONS = 1;

    private static final String[] MAIN_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Asks at run time for the storage permissions that the manifest declares and that are not
     * granted yet.
     */
    public static void verifyMainPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : MAIN_PERMISSIONS) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Requesting only what is still missing means a fully granted app gets no request at all;
        // the answer comes back to the activity with request code 1.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_MAIN_PERMISSIONS);
        }
    }
}
