package com.vallavel.hdllinphonesdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the call screens: asks for the runtime permissions they need that are not yet granted
 * (camera for the preview, microphone for the call, storage for screenshots).
 */
public class LPCheckPermissionsActivity extends Activity {
    /**
     * Requesting at runtime only works for permissions the manifest also declares.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            // Only missing permissions are asked for, so with all granted no dialog appears.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // The request is asynchronous; onCreate carries on without waiting for the answer.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1);
        }
    }
}
