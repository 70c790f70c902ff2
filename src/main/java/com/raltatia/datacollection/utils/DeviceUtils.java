package com.raltatia.datacollection.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.raltatia.datacollection.App;

/**
 * What the device lets the library read: the permissions behind cell and Wi-Fi data.
 */
public class DeviceUtils {

    /** Cell ids and neighbours need a location permission, coarse or fine. */
    public static boolean hasLocationPermission() {
        // Either permission is enough; fine is checked only when coarse is missing.
        return isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                || isGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** getAllCellInfo is read only with a location permission. */
    public static boolean isCellInfoAllowed() {
        return hasLocationPermission();
    }

    /** Wi-Fi scan results need the Wi-Fi state and a location permission. */
    public static boolean hasScanPermission() {
        // Both are required; the Wi-Fi state permission alone returns false.
        return isGranted(Manifest.permission.ACCESS_WIFI_STATE) && hasLocationPermission();
    }

    private static boolean isGranted(String permission) {
        // This is checked on every call, since the user can revoke a permission while the app
        // runs.
        return ContextCompat.checkSelfPermission(App.context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
