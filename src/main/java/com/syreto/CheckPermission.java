/*
 * Answers yes-or-no questions about what the device allows, each through the Context given at
 * construction and a runtime permission, system service or setting. The permission checks share
 * concedida, and the two connectivity checks share connectivity(). On API levels that lack a
 * feature, the version gates return a fixed or fallback answer. Nothing is cached, so each call
 * asks the system again.
 */
package com.syreto;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

/**
 * Answers what the device allows the app to do: permissions, notifications, network, location and
 * the battery and background restrictions.
 */
public class CheckPermission {

    private final Context context;

    public CheckPermission(Context context) {
        this.context = context;
    }

    private boolean concedida(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermissionLocation() {
        return concedida(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Below Android 10 the fine location permission covers the background too. */
    public boolean checkPermissionBackgroundLocation() {
        // From Android 10 background location is a separate permission, so holding fine location
        // alone gives false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return concedida(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        return checkPermissionLocation();
    }

    public boolean checkCamera() {
        return concedida(Manifest.permission.CAMERA);
    }

    public boolean checkStorage() {
        // From Android 13 storage reads are split by media type, and only the images permission is
        // checked here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return concedida(Manifest.permission.READ_MEDIA_IMAGES);
        }
        return concedida(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public boolean checkNotification() {
        return new Util(context).areNotificationsEnabled();
    }

    public boolean checkConnectionAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, and the null test
        // turns that into false.
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean checkLocationEnabled() {
        return LocationManagerCompat.isLocationEnabled((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    /** True when battery optimization applies to the app. */
    public boolean checkBatteryOptimization() {
        return new Util(context).getBatteryOptimizations();
    }

    public boolean checkBackgroundRestricted() {
        // isBackgroundRestricted exists only from Android 9, so earlier versions report no
        // restriction.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isBackgroundRestricted();
    }

    public boolean checkBackgroundDataRestricted() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        // Only ENABLED counts as restricted: WHITELISTED, where the app is exempt from Data Saver,
        // and DISABLED both give false.
        return connectivity().getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
