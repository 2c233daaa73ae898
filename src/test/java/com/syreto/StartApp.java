package com.syreto;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test (it asserts nothing, and its name keeps it out of the normal test run):
 * what a device does when the app is opened. Robolectric creates SimpleApplication from the
 * manifest, then MainActivity through onCreate, onStart and onResume. The app's log goes to
 * standard output. Run it with the backend stand-in listening (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // Set before the activity is built so the startup log reaches standard output.
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView2);
        Util util = new Util(activity);
        // Upper bound on waiting for urlReact; if it is never stored, the last line prints an
        // empty value.
        long limite = SystemClock.uptimeMillis() + 10000;
        while (util.getSharedPreferences("urlReact").isEmpty() && SystemClock.uptimeMillis() < limite) {
            // Runs the main looper's queued tasks, and the yield lets background work store
            // urlReact.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        System.out.println("== MainActivity: " + activity.getLocalClassName() + " created");
        // Prints null if nothing is registered under "AndroidInterface".
        System.out.println("== bridge AndroidInterface: " + shadowOf(webView).getJavascriptInterface("AndroidInterface"));
        System.out.println("== WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("== web-app address fetched for the next load: " + util.getSharedPreferences("urlReact"));
    }
}
