/*
 * Drives MainActivity under Robolectric: how it builds the web app address, what its JavaScript
 * bridge (WebAppInterface) stores and answers, and how results from settings, permission, gallery,
 * chooser, camera and terms screens flow back into the page. Each test starts the activity through
 * Apoio.main, reaches the bridge and WebView through Apoio helpers, and then reads shadow state
 * such as loaded URLs, evaluated JavaScript, started intents and the latest dialog. Results are
 * injected with receiveResult against the very intent the activity launched, so the activity sees
 * them as the answer to its own request. Some tests need the backend at URL_BASE to answer.
 */
package com.syreto;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.CAMERA;
import static com.syreto.Apoio.URL_BASE;
import static com.syreto.Apoio.aguarda;
import static com.syreto.Apoio.aguardaLog;
import static com.syreto.Apoio.app;
import static com.syreto.Apoio.bridge;
import static com.syreto.Apoio.concede;
import static com.syreto.Apoio.main;
import static com.syreto.Apoio.util;
import static com.syreto.Apoio.webView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syreto.socketes.LocationSocketService;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static void idle() {
        // Runs every task already queued on the paused main looper, such as work posted by dialogs
        // or callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog ultimoDialogo() {
        // Returns the dialog most recently shown in the process, whichever activity opened it.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's handler may post work, so the looper is idled before the caller
        // inspects its effects.
        idle();
    }

    private static String carregada(Activity activity) {
        // Robolectric's WebView only records the address; nothing is fetched or rendered.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The JSON that MainActivity handed to the page's window.finalizouEnvio. */
    static JSONObject finalizouEnvio(Activity activity) throws Exception {
        // The call must look like javascript:window.finalizouEnvio("...") with a quoted JSON
        // string. The text between the first '(' and the final ')' is a string literal;
        // JSONTokener unescapes it and the result is parsed again. For example "{\"a\":1}" becomes
        // {"a":1}, then the object with a = 1.
        String js = shadowOf(webView(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:window.finalizouEnvio(\"") && js.endsWith("\")"));
        return new JSONObject((String) new JSONTokener(js.substring(js.indexOf('(') + 1, js.length() - 1)).nextValue());
    }

    @Test
    public void startLoadsTheWebAppWithBridgeTokenAndNavegar() {
        // With a stored token the address gains tokenUsuario; the navegar value from the data
        // extra is appended after the domain.
        util().setSharedPreferences("token", "tk-9");
        MainActivity activity = main(new Intent().putExtra("data", "{\"navegar\":\"/app/servicos\"}"));
        assertNotNull(bridge(activity));
        String url = carregada(activity);
        assertTrue(url, url.startsWith(UrlCliente.url));
        assertTrue(url, url.endsWith("?tokenUsuario=tk-9&dominio=" + UrlCliente.host + "&navegar=/app/servicos"));

        // An EXIT_APP extra makes the activity finish already during create.
        Activity saindo = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("EXIT_APP", true)).create().get();
        assertTrue(saindo.isFinishing());
    }

    @Test
    public void theFetchedWebAppAddressIsUsedByTheNextLoad() {
        MainActivity activity = main(new Intent());
        // The activity fetches the web app address from the backend on its own; the test waits
        // until it has been stored before reloading.
        aguarda("urlReact stored", () -> !util().getSharedPreferences("urlReact").isEmpty());
        aguardaLog("configUlrReact -> urlReact " + util().getSharedPreferences("urlReact"));
        bridge(activity).reloadPage();
        idle();
        // No token is stored here, so the reloaded address carries only the domain parameter.
        assertEquals(util().getSharedPreferences("urlReact") + "?dominio=" + UrlCliente.host, carregada(activity));
    }

    @Test
    public void bridgeKeepsValuesAndTheSocketAddressRestartsTheService() {
        MainActivity.WebAppInterface bridge = bridge(main(new Intent()));
        bridge.saveToken("t1");
        bridge.saveEmail("ana@exemplo.com");
        bridge.savePassword("segredo");
        // setGPSFake stores "S" and removeGPSFake leaves an empty string, which is what isGPSFake
        // then returns.
        bridge.setGPSFake();
        assertEquals("t1", bridge.recoverToken());
        assertEquals("ana@exemplo.com", bridge.recoverEmail());
        assertEquals("segredo", bridge.recoverPassword());
        assertEquals("S", bridge.isGPSFake());
        bridge.removeGPSFake();
        assertEquals("", bridge.isGPSFake());

        // Saving a new socket address stops the location service and then starts it again, so it
        // reconnects to the new address.
        bridge.saveUrlSocketIO("https://127.0.0.1:8443");
        assertEquals("https://127.0.0.1:8443", bridge.getUrlSocketIO());
        assertEquals(LocationSocketService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertEquals(LocationSocketService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void deviceChecksAnswerWhatTheDeviceAllows() {
        MainActivity.WebAppInterface bridge = bridge(main(new Intent()));
        // Defaults: camera and background location are not granted, notifications are enabled, the
        // app is not exempt from battery optimization and location is on. checkBatteryOptimization
        // answers true while the app is not exempt and false once it is.
        assertFalse(bridge.checkCamera());
        assertFalse(bridge.checkBackgroundLocationAvailable());
        assertTrue(bridge.checkNotification());
        assertTrue(bridge.checkBatteryOptimization());
        assertTrue(bridge.checkLocationEnabled());

        // Each condition is flipped, so every check gives the opposite answer.
        concede(CAMERA, ACCESS_BACKGROUND_LOCATION);
        shadowOf(app().getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(app().getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(false);
        assertTrue(bridge.checkCamera());
        assertTrue(bridge.checkBackgroundLocationAvailable());
        assertFalse(bridge.checkNotification());
        assertFalse(bridge.checkBatteryOptimization());
        assertFalse(bridge.checkLocationEnabled());
    }

    /**
     * Builds a GPS fix; the mock flag is what isFakeGPS reports.
     */
    private static Location fix(double lat, double lng, boolean mock) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        location.setMock(mock);
        return location;
    }

    @Test
    public void getLocationGivesTheLastFixAndIsFakeGpsTellsAMock() throws Exception {
        concede(ACCESS_FINE_LOCATION);
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        // The last known fix is set before the activity starts, so getLocation can answer before
        // any update arrives.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(-23.5, -46.6, false));
        MainActivity.WebAppInterface bridge = bridge(main(new Intent()));
        assertEquals(-23.5, new JSONObject(bridge.getLocation()).getDouble("latitude"), 1e-9);
        assertFalse(bridge.isFakeGPS());

        // A later mock fix is delivered to the activity's listener on the main looper, hence the
        // idle, and replaces the earlier answer.
        shadowOf(locationManager).simulateLocation(fix(-22.9, -43.2, true));
        idle();
        assertEquals(-43.2, new JSONObject(bridge.getLocation()).getDouble("longitude"), 1e-9);
        assertTrue(bridge.isFakeGPS());
    }

    @Test
    public void permissionDialogOpensTheAppSettingsAndComingBackReloads() {
        MainActivity activity = main(new Intent());
        bridge(activity).showPermissaoCamera("Ative a câmera.");
        assertEquals("Ative a câmera.", shadowOf(ultimoDialogo()).getMessage().toString());
        // Confirming opens the app's details screen in system settings, identified by a package:
        // URI.
        ok(ultimoDialogo());
        IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app().getPackageName(), settings.intent.getDataString());

        // Loading about:blank first makes the reload visible; any result, even RESULT_CANCELED,
        // reloads the web app.
        webView(activity).loadUrl("about:blank");
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(carregada(activity).startsWith(UrlCliente.url));
    }

    @Test
    public void goingOnlineAsksForBackgroundLocationThenStartsTheService() {
        util().setSharedPreferences("urlBase", URL_BASE);
        MainActivity activity = main(new Intent());
        // The arguments carry the professional id, its token, the endpoint name appended to
        // urlBase, an online flag and a number; the activity first opens PermissaoActivity for a
        // result.
        bridge(activity).showPemissaoActivityBackgroundLocalizacao("101", "token-ana-101", "posicao", true, 2);
        Intent aberta = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PermissaoActivity.class.getName(), aberta.getComponent().getClassName());

        PermissaoActivity permissao = Robolectric.buildActivity(PermissaoActivity.class, aberta).setup().get();
        // PermissaoActivity explains itself with descricao_3 before asking for background location
        // alone.
        assertEquals(app().getString(R.string.descricao_3), shadowOf(ultimoDialogo()).getMessage().toString());
        ok(ultimoDialogo());
        assertArrayEquals(new String[]{ACCESS_BACKGROUND_LOCATION}, shadowOf(permissao).getLastRequestedPermission().requestedPermissions);
        concede(ACCESS_BACKGROUND_LOCATION);
        // 0 is PackageManager.PERMISSION_GRANTED; with the grant the screen finishes with
        // RESULT_OK.
        permissao.onRequestPermissionsResult(shadowOf(permissao).getLastRequestedPermission().requestCode,
                new String[]{ACCESS_BACKGROUND_LOCATION}, new int[]{0});
        assertTrue(permissao.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(permissao).getResultCode());
        Intent resultado = shadowOf(permissao).getResultIntent();

        // On a successful result the service is started with the id and the address urlBase +
        // "/posicao".
        shadowOf(activity).receiveResult(aberta, Activity.RESULT_OK, resultado);
        Intent servico = shadowOf(app()).getNextStartedService();
        assertEquals(LocationSocketService.class.getName(), servico.getComponent().getClassName());
        assertEquals("101", servico.getStringExtra("idProf"));
        assertEquals(URL_BASE + "/posicao", servico.getStringExtra("url"));

        // The same RESULT_OK without the permission actually granted starts nothing and shows the
        // go-online warning instead, so the activity checks the permission itself rather than
        // trusting the result code.
        shadowOf(app()).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        shadowOf(activity).receiveResult(aberta, Activity.RESULT_OK, resultado);
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(ultimoDialogo()).getMessage().toString().startsWith("Para ficar ONLINE"));
    }

    @Test
    public void galleryImageComesBackAsDataUrlAndACancelAsCancelProtocol() throws Exception {
        MainActivity activity = main(new Intent());
        bridge(activity).openGallery();
        Intent galeria = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A three-byte temporary file stands for the picked image; its bytes come back to the page
        // as a base64 data URL.
        File imagem = File.createTempFile("galeria", ".png");
        Files.write(imagem.toPath(), new byte[]{1, 2, 3});
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imagem)));
        assertEquals("setImage(`data:image/png;base64,AQID`)", shadowOf(webView(activity)).getLastEvaluatedJavascript());

        // A cancelled pick calls cancelProtocol() on the page instead.
        shadowOf(activity).receiveResult(galeria, Activity.RESULT_CANCELED, null);
        assertEquals("cancelProtocol()", shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void fileChooserHandsThePickedUriToThePage() {
        MainActivity activity = main(new Intent());
        // A one-slot holder, because the lambda can only write into an effectively final variable.
        Uri[][] recebido = new Uri[1][];
        shadowOf(webView(activity)).getWebChromeClient().onShowFileChooser(webView(activity), uris -> recebido[0] = uris, null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri escolhida = Uri.parse("content://media/external/images/media/7");
        // The URI picked in the chooser reaches the page's callback as a one-element array.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(escolhida));
        assertArrayEquals(new Uri[]{escolhida}, recebido[0]);
    }

    @Test
    public void termsDialogOpensTheTermsPageOfTheProfessional() throws Exception {
        util().setSharedPreferences("urlBase", URL_BASE);
        MainActivity activity = main(new Intent());
        // Confirming the terms dialog starts TermoAppActivity with the professional's id.
        bridge(activity).showTermoApp("101");
        ok(ultimoDialogo());
        Intent termo = shadowOf(activity).getNextStartedActivity();
        assertEquals("101", termo.getStringExtra("idMotoboy"));
        TermoAppActivity termoApp = Robolectric.buildActivity(TermoAppActivity.class, termo).setup().get();
        // TermoAppActivity's content is a single WebView aimed at termoApp on urlBase.
        WebView pagina = (WebView) ((ViewGroup) termoApp.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(URL_BASE + "/termoApp?idMotoboy=101", shadowOf(pagina).getLastLoadedUrl());
        // Robolectric's WebView fetches nothing: the page at that address, as the backend serves it
        try (Response termos = new OkHttpClient().newCall(new Request.Builder().url(shadowOf(pagina).getLastLoadedUrl()).build()).execute()) {
            assertTrue(termos.body().string().contains("Ana, ao usar o aplicativo"));
        }
    }

    @Test
    public void phoneMapsAndLinksSendTheirIntents() {
        MainActivity activity = main(new Intent());
        MainActivity.WebAppInterface bridge = bridge(activity);
        // Without CALL_PHONE the first call only requests that permission.
        bridge.openPhone("11999990000");
        assertArrayEquals(new String[]{CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Clears the started-activity queue, so the next read returns the call from the second
        // attempt.
        shadowOf(activity).clearNextStartedActivities();
        concede(CALL_PHONE);
        bridge.openPhone("11999990000");
        Intent ligacao = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, ligacao.getAction());
        assertEquals("tel:11999990000", ligacao.getDataString());

        bridge.abrirMaps("Rua A, 10");
        // Maps goes through a chooser whose EXTRA_INTENT holds a geo URI with the address encoded:
        // space becomes %20 and the comma %2C.
        Intent mapa = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("geo:0,0?q=Rua%20A%2C%2010", mapa.getDataString());
        bridge.redirectLink("https://exemplo.com/rastreio");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://exemplo.com/rastreio", link.getDataString());
    }

    /** A WebView permission request that remembers the answer. */
    private static class Pedido extends PermissionRequest {
        final String origem;
        String resposta = "";

        Pedido(String origem) {
            this.origem = origem;
        }

        @Override
        public Uri getOrigin() {
            return Uri.parse(origem);
        }

        @Override
        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            resposta = "grant";
        }

        @Override
        public void deny() {
            resposta = "deny";
        }
    }

    @Test
    public void pageLoadShowsProgressErrorsShowTheSnackbarAndPermissionsFollowTheOrigin() {
        MainActivity activity = main(new Intent());
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Progress bar and client icon show while a page loads and are hidden, not removed, when
        // it finishes.
        client.onPageStarted(webView, UrlCliente.url, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.icone_cliente).getVisibility());
        client.onPageFinished(webView, UrlCliente.url);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.icone_cliente).getVisibility());

        // A main-frame connection error on a page of the web app shows the generic error snackbar
        // once the looper runs.
        client.onReceivedError(webView, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(UrlCliente.url + "/servicos");
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        });
        idle();
        TextView snackbar = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Desculpe houve algum erro, favor tentar novamente.", snackbar.getText().toString());

        // Requests from the web app's own origin are granted; requests from any other origin are
        // denied.
        Pedido doApp = new Pedido(UrlCliente.url);
        Pedido deFora = new Pedido("https://outro.exemplo.com");
        shadowOf(webView).getWebChromeClient().onPermissionRequest(doApp);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(deFora);
        assertEquals("grant", doApp.resposta);
        assertEquals("deny", deFora.resposta);
    }

    @Test
    public void backGoesBackInTheWebViewAndAtHomeAsksToExit() {
        MainActivity activity = main(new Intent());
        webView(activity).loadUrl(UrlCliente.url + "/servicos");
        // With history available, back navigates the WebView once instead of closing.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        // On the home page back asks for confirmation, and confirming finishes the activity.
        webView(activity).loadUrl(UrlCliente.url + "/home");
        activity.onBackPressed();
        assertEquals("Deseja realmente sair ?", shadowOf(ultimoDialogo()).getMessage().toString());
        ok(ultimoDialogo());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPhotoResultReachesThePageWithOrWithoutTheServersJson() throws Exception {
        MainActivity activity = main(new Intent());
        // The launch extras include the service id 55, address id 9 and endpoint fotoProtocolo,
        // which later reappear in what the page receives.
        bridge(activity).ativaCamera("C", 101, 55, 9, "P", "entrega", "fotoProtocolo", "tk");
        Intent foto = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The result intent repeats the launch extras. With an empty jsonRetorno the activity
        // builds the reply itself: resultado false, codigo 400, the message and tipoErro from the
        // extras, plus idServico.
        shadowOf(activity).receiveResult(foto, Activity.RESULT_CANCELED, new Intent().putExtras(foto)
                .putExtra("jsonRetorno", "").putExtra("resultado", false)
                .putExtra("mensagem", "Desculpa! Falha enviar imagem.").putExtra("tipoErro", "timout"));
        JSONObject semServidor = finalizouEnvio(activity);
        assertFalse(semServidor.getBoolean("resultado"));
        assertEquals(400, semServidor.getInt("codigo"));
        assertEquals("Desculpa! Falha enviar imagem.", semServidor.getString("mensagem"));
        assertEquals("timout", semServidor.getString("tipoErro"));
        assertEquals(55, semServidor.getInt("idServico"));

        // When jsonRetorno holds the server's JSON, that object is used and the ids and endpoint
        // are added; no codigo is put in.
        shadowOf(activity).receiveResult(foto, Activity.RESULT_OK, new Intent().putExtras(foto)
                .putExtra("jsonRetorno", "{\"resultado\":true,\"mensagem\":\"Imagem recebida.\"}").putExtra("tipoErro", ""));
        JSONObject doServidor = finalizouEnvio(activity);
        assertTrue(doServidor.getBoolean("resultado"));
        assertEquals("Imagem recebida.", doServidor.getString("mensagem"));
        assertFalse(doServidor.has("codigo"));
        assertEquals(9, doServidor.getInt("idEndereco"));
        assertEquals("fotoProtocolo", doServidor.getString("endpoint"));
    }
}
