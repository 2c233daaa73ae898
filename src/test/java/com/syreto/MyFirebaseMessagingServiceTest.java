/*
 * Feeds FCM messages directly to MyFirebaseMessagingService and checks what each kind causes:
 * notifications posted under fixed ids, starting or stopping LocationSocketService, storage
 * cleared, token stored. push() builds the RemoteMessage from a Bundle, so priority and data keys
 * are exactly what the service reads. profissional() stores the id, token and base address that
 * the connection command needs before it queries the backend. Outcomes are read from the shadowed
 * NotificationManager, the started and stopped service queues and the APP_MAPP_FIREBASE log tag.
 */
package com.syreto;

import static com.syreto.Apoio.URL_BASE;
import static com.syreto.Apoio.aguarda;
import static com.syreto.Apoio.aguardaLog;
import static com.syreto.Apoio.app;
import static com.syreto.Apoio.bridge;
import static com.syreto.Apoio.main;
import static com.syreto.Apoio.util;
import static com.syreto.Apoio.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.syreto.firebase.MyFirebaseMessagingService;
import com.syreto.socketes.LocationSocketService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /**
     * JUnit makes a new instance for each test, so every test gets its own freshly created
     * service.
     */
    private final MyFirebaseMessagingService fcm = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    private static RemoteMessage push(String prioridade, String... chavesValores) {
        Bundle bundle = new Bundle();
        bundle.putString("google.priority", prioridade);
        // Arguments are read in key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < chavesValores.length; i += 2) {
            bundle.putString(chavesValores[i], chavesValores[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private static void profissional(String idProf, String token) {
        util().setSharedPreferences("idProf", idProf);
        util().setSharedPreferences("tokenProf", token);
        util().setSharedPreferences("urlBase", URL_BASE);
    }

    private static Notification notificacao(int id) {
        // Returns null when no notification with that id is posted.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static String proximoServico() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // null when no service start is queued; reading consumes the entry.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static boolean logou(String mensagem) {
        // Matches on a prefix, so the logged message may continue with other detail.
        return ShadowLog.getLogsForTag("APP_MAPP_FIREBASE").stream().anyMatch(l -> l.msg.startsWith(mensagem));
    }

    @Test
    public void aNotificationIsPostedOnItsChannelAndItsTapOpensTheAppAtNavegar() {
        // The gcm.n.* keys form the notification part of the message; navegar is passed on to the
        // tap intent.
        fcm.onMessageReceived(push("normal", "gcm.n.e", "1", "gcm.n.title", "Novo serviço", "gcm.n.body", "Coleta às 10h",
                "gcm.n.android_channel_id", "channel-servicos", "navegar", "/app/servico/7"));
        Notification notificacao = notificacao(673);
        assertEquals("channel-servicos", notificacao.getChannelId());
        assertEquals("Novo serviço", notificacao.extras.getString(Notification.EXTRA_TITLE));

        // The notification's tap intent opens MainActivity, which appends navegar to the loaded
        // address.
        Intent toque = shadowOf(notificacao.contentIntent).getSavedIntent();
        MainActivity activity = main(toque);
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&navegar=/app/servico/7"));

        // The bridge removes the notification after a delay: still there after 9 seconds, gone at
        // 10.
        bridge(activity).removeNotification(673);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNotNull(notificacao(673));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(notificacao(673));
    }

    @Test
    public void connectionOnAtHighPriorityStartsTheServiceOnlyWhenTheServerSaysOnline() {
        profissional("101", "token-ana-101");
        // At high priority connection on asks the backend for the status; 101 answers OL and the
        // service is started.
        fcm.onMessageReceived(push("high", "connection", "on"));
        aguardaLog("buscarStatus idProf=101 -> OL");
        aguarda("service started", () -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(LocationSocketService.class.getName(), proximoServico());

        profissional("103", "token-carla-103");
        // 103 answers a status other than OL; the service only logs it and starts nothing.
        fcm.onMessageReceived(push("high", "connection", "on"));
        aguarda("answer OF", () -> logou("NOT sucesso OL"));
        assertNull(proximoServico());

        // Request logs are counted before and after; with an empty token or an empty id no new
        // request is logged.
        long pedidos = ShadowLog.getLogsForTag("APP_MAPP_FIREBASE").stream().filter(l -> l.msg.startsWith("requestURL: 1")).count();
        util().setSharedPreferences("tokenProf", "");
        fcm.onMessageReceived(push("high", "connection", "on"));
        profissional("", "token-ana-101");
        fcm.onMessageReceived(push("high", "connection", "on"));
        assertEquals(pedidos, ShadowLog.getLogsForTag("APP_MAPP_FIREBASE").stream().filter(l -> l.msg.startsWith("requestURL: 1")).count());
    }

    @Test
    public void connectionOnAtNormalPriorityWarnsAboutTheBatteryAndPostsTheLog() {
        profissional("101", "token-ana-101");
        // At normal priority the same command posts an Alerta notification and sends the battery
        // optimization log for the stored professional.
        fcm.onMessageReceived(push("normal", "connection", "on"));
        assertEquals("Alerta", notificacao(523).extras.getString(Notification.EXTRA_TITLE));
        aguardaLog("recebeLogsApp.php idMotoboy=101 dados=bateriaOtimizada");
    }

    @Test
    public void offAlarmAndClearStorageCommands() {
        // connection off stops the location service.
        fcm.onMessageReceived(push("normal", "connection", "off"));
        assertEquals(LocationSocketService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());

        // An alarm posts a notification titled with titulo and also starts the location service.
        fcm.onMessageReceived(push("normal", "alarm", "true", "titulo", "Atenção", "msg", "Você tem um serviço"));
        assertEquals("Atenção", notificacao(829).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(LocationSocketService.class.getName(), proximoServico());

        util().setSharedPreferences("token", "t1");
        // clearStorage empties stored preferences such as token; the bridge's clearCacheStorage
        // does the same from the page.
        fcm.onMessageReceived(push("normal", "clearStorage", "true"));
        assertEquals("", util().getSharedPreferences("token"));

        MainActivity activity = main(new Intent());
        util().setSharedPreferences("email", "ana@exemplo.com");
        bridge(activity).clearCacheStorage();
        assertEquals("", util().getSharedPreferences("email"));
    }

    @Test
    public void aNewTokenIsStoredAndTheBridgeReturnsIt() {
        // The token given to onNewToken is stored and read back through the bridge.
        fcm.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", bridge(main(new Intent())).recoverIdFirebase());
    }
}
