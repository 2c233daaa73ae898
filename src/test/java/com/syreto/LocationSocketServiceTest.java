/*
 * Runs LocationSocketService under Robolectric against a backend at URL_BASE, and checks its
 * behaviour through the log lines that backend writes, read with aguardaLog and linhas. Each run
 * first stores the server addresses and grants fine location, then builds the service with a start
 * intent. gps() feeds fixes through the shadowed LocationManager after moving the main looper
 * clock. The last test calls CheckPermissionBackgroundService directly to show how each failed
 * device check becomes one JSON log entry.
 */
package com.syreto;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static com.syreto.Apoio.URL_BASE;
import static com.syreto.Apoio.aguarda;
import static com.syreto.Apoio.aguardaLog;
import static com.syreto.Apoio.app;
import static com.syreto.Apoio.concede;
import static com.syreto.Apoio.linhas;
import static com.syreto.Apoio.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.syreto.localization.CheckPermissionBackgroundService;
import com.syreto.socketes.LocationSocketService;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LocationSocketServiceTest {

    /** Starts the service as MainActivity.startService does, for the professional with that token. */
    private static ServiceController<LocationSocketService> inicia(String idProf, String token) {
        // Permission and both server addresses are stored before create(), so they are already in
        // place when the service first reads them.
        concede(ACCESS_FINE_LOCATION);
        util().setSharedPreferences("urlBase", URL_BASE);
        util().setSharedPreferences("urlSocketIO", "https://" + UrlCliente.host);
        Intent intent = new Intent(app(), LocationSocketService.class)
                .putExtra("idProf", idProf).putExtra("token", token).putExtra("url", URL_BASE + "/posicao");
        // create() runs onCreate, and startCommand(0, 1) runs onStartCommand with start id 1;
        // callers use the returned controller to send further commands or destroy the service.
        return Robolectric.buildService(LocationSocketService.class, intent).create().startCommand(0, 1);
    }

    /** A GPS fix, two seconds after the previous one. */
    private static void gps(double lat, double lng) {
        // Idling the main looper for two seconds moves the Robolectric clock first, so successive
        // calls give fixes spaced two seconds apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Both time stamps are read after the idle, so they carry the advanced clock rather than
        // the previous fix's time.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    @Test
    public void onlineItConnectsStreamsFixesAndSignsOffOnDestroy() {
        // The capacity is set before the service starts, so the streamed message can report level
        // 80.
        shadowOf(app().getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        // A second start command, with start id 2, reaches the service that is already running
        // before any check is made.
        ServiceController<LocationSocketService> servico = inicia("102", "token-bruno-102").startCommand(0, 2);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The log lines are awaited in order: the status lookup answers OL, the socket connects,
        // and only then is a fix fed in.
        aguardaLog("buscarStatus idProf=102 -> OL");
        aguardaLog("send-server-app idProf=102 conectado");
        gps(-23.55, -46.63);
        aguardaLog("newMessageReceived idProf=102 lat=-23.55 lng=-46.63 bateria=true bateriaNivel=80");
        // Destroying the service releases the wake lock held since start and sends the offline
        // event with status OF.
        servico.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        aguardaLog("prof-offline idProf=102 status=OF");
    }

    @Test
    public void aStatusOtherThanOnlineOrARefusedTokenStopsTheService() {
        // Professional 103 gets a status other than OL and the service stops itself; 101 with a
        // wrong token is refused by the lookup and stops as well.
        LocationSocketService servico = inicia("103", "token-carla-103").get();
        aguarda("stopSelf", () -> shadowOf(servico).isStoppedBySelf());
        LocationSocketService recusado = inicia("101", "token-errado").get();
        aguardaLog("buscarStatus idProf=101 -> recusado");
        aguarda("stopSelf on a refused token", () -> shadowOf(recusado).isStoppedBySelf());
    }

    @Test
    public void theSameSpotWithin20SecondsIsNotSentAndOnlyFailedChecksArePosted() {
        // With background location granted, and notifications enabled by default, battery
        // optimization is the only check left failing, so one log post is expected.
        concede(ACCESS_BACKGROUND_LOCATION);
        ServiceController<LocationSocketService> servico = inicia("104", "token-diego-104");
        aguardaLog("send-server-app idProf=104 conectado");
        // Three fixes on one spot two seconds apart, then one moved 0.1 degree in longitude; that
        // fix's line is awaited first so the earlier ones are done before counting, and the
        // repeated spot appears in exactly two lines.
        gps(-10.1, -20.1);
        gps(-10.1, -20.1);
        gps(-10.1, -20.1);
        gps(-10.1, -20.2);
        aguardaLog("idProf=104 lat=-10.1 lng=-20.2");
        assertEquals(2, linhas("idProf=104 lat=-10.1 lng=-20.1 "));
        aguardaLog("recebeLogsApp.php idMotoboy=104 dados=bateriaOtimizada");
        assertEquals(1, linhas("recebeLogsApp.php idMotoboy=104"));
        servico.destroy();
    }

    @Test
    public void eachFailedCheckBecomesALogEntry() throws Exception {
        // verificationPermission returns false while any check fails and fills jsonArray with one
        // entry for each failed check, in a fixed order.
        CheckPermissionBackgroundService check = new CheckPermissionBackgroundService(app(), "104");
        // Background location is not granted and battery optimization is not ignored by default,
        // so with notifications off all three checks fail.
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertFalse(check.verificationPermission());
        assertEquals(3, check.jsonArray.length());
        String[] menus = {"localizacaoSegundoPlano", "notificacao", "bateriaOtimizada"};
        for (int i = 0; i < menus.length; i++) {
            JSONObject entrada = check.jsonArray.getJSONObject(i);
            assertEquals(menus[i], entrada.getString("menu"));
            assertEquals("104", entrada.getString("idMotoboy"));
            assertEquals("S", entrada.getString("ativo"));
            // data must be a local timestamp of the form yyyy-MM-dd HH:mm:ss.
            assertTrue(entrada.getString("data").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }

        // Once all three conditions hold, the same instance returns true with an empty array, so
        // each call rebuilds the list instead of appending to it.
        concede(ACCESS_BACKGROUND_LOCATION);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        assertTrue(check.verificationPermission());
        assertEquals(0, check.jsonArray.length());
    }
}
