/*
 * Static helpers for Robolectric tests: the application, stored preferences, granted permissions,
 * a fully set-up MainActivity and the WebView bridge registered as AndroidInterface. aguarda polls
 * a condition while draining the main looper, so work other threads post there still runs.
 * logBackend and aguardaLog read the backend log file relative to the working directory.
 */
package com.syreto;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the app, MainActivity and its bridge, waiting for work on other threads,
 * and the log of the backend stand-in (target/backend.log, written by stubs/backend/com-backend.sh).
 */
final class Apoio {

    static final String URL_BASE = "https://" + UrlCliente.host + UrlCliente.uri;

    private Apoio() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Util util() {
        return new Util(app());
    }

    static void concede(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    static MainActivity main(Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible before
        // returning it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView2);
    }

    static MainActivity.WebAppInterface bridge(Activity activity) {
        // The cast lets a null through if no interface was added under that name.
        return (MainActivity.WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("AndroidInterface");
    }

    /** Waits up to 20 s for what another thread does, running the main looper's work meanwhile. */
    static void aguarda(String oQue, BooleanSupplier condicao) {
        long limite = System.currentTimeMillis() + 20000;
        while (!condicao.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("não aconteceu: " + oQue);
            }
            // idle runs everything queued on the main looper, such as work posted back from
            // network threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle after the condition holds, so work it queued runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> logBackend() {
        try {
            return Files.readAllLines(Paths.get("target", "backend.log"));
        } catch (IOException e) {
            throw new AssertionError("backend stand-in not running: " + e);
        }
    }

    static long linhas(String trecho) {
        // Counts lines containing the text anywhere; each call reads the file anew.
        return logBackend().stream().filter(l -> l.contains(trecho)).count();
    }

    static void aguardaLog(String trecho) {
        aguarda("backend log: " + trecho, () -> linhas(trecho) > 0);
    }
}
