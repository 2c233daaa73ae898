package com.syreto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Helpers shared by the screens and services: the app's stored values, Base64 of images, and
 * questions about the device.
 */
public class Util {

    /** Name of the one preferences file behind getSharedPreferences and setSharedPreferences. */
    public static final String PREFERENCIAS = "com.syreto.preferencias";

    /** Interval between two background permission checks. */
    private static final long INTERVALO_VERIFICACAO = 5 * 60 * 1000L;

    private final Context context;

    public Util(Context context) {
        this.context = context;
    }

    public String getSharedPreferences(String key) {
        // A key never set reads as "".
        return preferencias().getString(key, "");
    }

    public void setSharedPreferences(String key, String value) {
        // apply writes to disk later, but this process reads the new value at once.
        preferencias().edit().putString(key, value).apply();
    }

    private SharedPreferences preferencias() {
        return context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
    }

    /** The file's bytes in Base64 without line breaks; an unreadable file throws. */
    public String encoderBase64(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return base64(in);
        } catch (IOException e) {
            // Unchecked, naming the file that failed.
            throw new IllegalStateException("Falha ao ler " + file, e);
        }
    }

    /** The content's bytes in Base64 without line breaks, or null when it can't be read. */
    public String convertImageToBase64(Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return base64(in);
        } catch (Exception e) {
            return null;
        }
    }

    private String base64(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole content is held in memory. Base64 grows it by 4/3: 5 bytes give 8 characters.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        // Without NO_WRAP, Android's Base64 puts a line break every 76 characters.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** The IMEI where the app may read it (below Android 10), else the device's ANDROID_ID. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public String getImei() {
        // From Android 10, getDeviceId is not allowed to ordinary apps; before that it needs
        // READ_PHONE_STATE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && concedida(Manifest.permission.READ_PHONE_STATE)) {
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (imei != null) {
                return imei;
            }
        }
        // Also the fallback when getDeviceId gives null.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public boolean isAccessibilitySettingsOn() {
        // Only 1 means on; an unset value reads as 0.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1;
    }

    /** The newest last-known fix of any provider, or null without permission or fix. */
    @SuppressLint("MissingPermission")
    public Location getLastLocation() {
        if (!concedida(Manifest.permission.ACCESS_FINE_LOCATION)) {
            return null;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location melhor = null;
        // getAllProviders includes disabled providers; those without a fix give null and are
        // skipped.
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (melhor == null || location.getTime() > melhor.getTime())) {
                melhor = location;
            }
        }
        return melhor;
    }

    private boolean concedida(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The time, in milliseconds, of the next permission check. */
    public String agendaProximaIteracao() {
        // 5 min is 300000 ms: at now = 1000000 this returns "1300000".
        return String.valueOf(System.currentTimeMillis() + INTERVALO_VERIFICACAO);
    }

    /** Whether now is past a time given by agendaProximaIteracao. */
    public boolean isTimeAfter(String time) {
        // The value must be a decimal number; "" or null throws NumberFormatException.
        return System.currentTimeMillis() > Long.parseLong(time);
    }

    /**
     * Whether at least {@code seconds} seconds have passed since minute:second of the clock; a time
     * "after" now belongs to the previous hour.
     */
    public boolean isTimeAfter(int minute, int second, int seconds) {
        Calendar c = Calendar.getInstance();
        // For example, at 10:05:00 with 58:30: 300 - 3510 = -3210, and adding 3600 gives 390 s.
        // This only holds for spans under an hour.
        int passados = c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND) - (minute * 60 + second);
        if (passados < 0) {
            passados += 3600;
        }
        return passados >= seconds;
    }

    /** Whether battery optimization applies to the app. */
    public boolean getBatteryOptimizations() {
        // isIgnoringBatteryOptimizations exists only from Android 6; earlier versions report no
        // optimization.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public int getBatteryPercentage() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }
}
