/*
 * Runs as a started Android service that streams GPS fixes to a Socket.IO server for one
 * professional. Each start command records the id, post URL and token from the intent extras or,
 * on a sticky restart, from shared preferences, then holds a partial wake lock and asks an HTTP
 * endpoint for that professional's status. The socket is opened only when the status comes back
 * "OL"; a false result or any other status stops the service. GPS updates start at once, but a fix
 * is forwarded only while the socket is connected, and sendLocation throttles repeated identical
 * positions and periodically runs a permission check whose errors are posted to the server.
 * onDestroy announces the professional offline, closes the socket, removes the updates and
 * releases the wake lock.
 */
package com.syreto.socketes;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.syreto.ConfiguracaoCliente;
import com.syreto.NotificationFactory;
import com.syreto.UrlCliente;
import com.syreto.Util;
import com.syreto.localization.CheckPermissionBackgroundService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSocketService extends Service implements LocationListener {

    private LocationManager locationManager;
    private Util util;

    private Socket socket;
    private PowerManager.WakeLock wakeLock;
    /**
     * Last fix that got past the throttling in sendLocation; the next fix is compared against it
     * to detect a device that has not moved.
     */
    private Location previousLocation;
    /**
     * registroId is read from the "idFirebase" preference, and proxMonitoramento holds the next
     * scheduled permission-check time, where empty means check on the next send.
     */
    private String idMotoboy = "", token = "", urlPost = "",
            registroId = "", dominio = "",
            proxMonitoramento = "", proxMonitoramentoLocalizacao = "";
    /**
     * Clock minute and second at which a repeated identical position was last let through; both
     * zero means none is recorded yet.
     */
    private int minute = 0, second = 0;

    private static final String TAG = "LocationSocketService";
    /**
     * Metres, because Location.distanceTo returns metres; closer fixes are candidates for
     * throttling.
     */
    private static final float MIN_DISTANCE = 5;
    /**
     * Milliseconds between Socket.IO reconnection attempts.
     */
    private static final int RECONNECTION_DELAY = 60000;
    /**
     * Integer.MAX_VALUE makes reconnection effectively unlimited.
     */
    private static final int MAX_RECONNECTION_ATTEMPTS = Integer.MAX_VALUE;
    /**
     * Minimum time in milliseconds between GPS updates passed to LocationManager.
     */
    private static final long UPDATE_INTERVAL_IN_MIL = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MUL = 500 * 1;


    @Override
    public void onCreate() {
        super.onCreate();
        // Shared helper used by onStartCommand to read and write the stored credentials.
        util = new Util(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.e(TAG, "onStartCommand: ");

        /**Start notification and start foreground service to don't kill*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationFactory(getApplicationContext()).createNotificationService();
            // The foreground notification's id is taken from the location channel, so it is tied
            // to that channel.
            this.startForeground(new NotificationFactory(getApplicationContext()).getNotificarionId(NotificationFactory.CHANNEL_ID_LOCALIZACAO), notification);
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so GPS callbacks and socket emits continue
        // while the screen is off. It is acquired on the first start command and released in onDestroy.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "app_map:info");
            wakeLock.acquire();
        }

        // When extras are present they are saved to preferences, so that a restart with a null
        // intent can recover the same values in the else branch.
        if (intent != null && intent.getExtras() != null) {
            idMotoboy = (String) intent.getExtras().get("idProf");
            urlPost = (String) intent.getExtras().get("url");
            token = (String) intent.getExtras().get("token");

            util.setSharedPreferences("idProf", idMotoboy);
            util.setSharedPreferences("urlPost", urlPost);
            util.setSharedPreferences("tokenProf", token);
        } else {
            idMotoboy = util.getSharedPreferences("idProf");
            urlPost = util.getSharedPreferences("urlPost");
            token = util.getSharedPreferences("tokenProf");
        }

        // The id is re-read from preferences, so both branches end with the stored value.
        idMotoboy = new Util(getApplicationContext()).getSharedPreferences("idProf");
        registroId = new Util(getApplicationContext()).getSharedPreferences("idFirebase");
        dominio = getDominio("https://" + UrlCliente.host + "/mobile/v50");

        Log.e(TAG, "registroId " + registroId);
        Log.e(TAG, "dominio " + dominio);
        // The token is masked to "***" in the log, or logged as empty when unset.
        Log.e(TAG, "token =" + (token != null && !token.equals("") ? "***" : ""));

        // The status check is asynchronous, so location updates are already running before the
        // socket exists; fixes are dropped in onLocationChanged until it connects.
        verificaStatusProf();
        createLocation();

        requestLocationUpdates();
        // START_STICKY lets the system restart the service with a null intent, which is the case
        // the preference fallback above handles.
        return START_STICKY;
    }

    private void verificaStatusProf() {
        Log.e(TAG, "verificaStatusProf: ");

        String requestURL = "", bearer = "";
        Util util = new Util(this);

        String _idProf = util.getSharedPreferences("idProf");
        String _token = util.getSharedPreferences("tokenProf");
        String _urlBase = util.getSharedPreferences("urlBase");

        boolean sucesso = true;

        // All three stored values are required; if any is empty, no request is made and the
        // service stops itself.
        if (_idProf.equals("")
                || _token.equals("")
                || _urlBase.equals("")
        ) {
            sucesso = false;
        }

        if (sucesso) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)
                    .build();

            String serviceName = "buscarStatus";

            String parms = "idProf=" + _idProf;
            requestURL = _urlBase + "/" + serviceName + "?" + parms;
 
            bearer = _token;

            Log.e(TAG, "requestURL: " + requestURL);

            Request request = new Request.Builder()
                    .url(requestURL)
                    .addHeader("Authorization", "Bearer " + bearer)
                    .get()
                    .build();

            // The callback runs on an OkHttp background thread, not the main thread.
            // createSocketConnection is synchronized and checks for an existing socket, so several
            // start commands that each trigger this request still create at most one socket.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // On a network failure the service keeps running with GPS active but no
                    // socket, so every fix is discarded.
                    Log.i(TAG, "onFailure " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try (ResponseBody responseBody = response.body()) {
                        // A non-2xx response is read and discarded, and the service neither
                        // connects nor stops.
                        if (!response.isSuccessful()) {
                            response.body().string();
                        } else {

                            String response_body = response.body().string();

                            Log.i(TAG, "responseBody " + response_body);

                            try {
                                JSONObject obj = new JSONObject(response_body);

                                    // Expects a body such as {"resultado": true, "dados":
                                    // {"status": "OL"}}; a JSONException is swallowed, leaving the
                                    // service running without a socket.
                                    Boolean resultado = obj.getBoolean("resultado");

                                    if (resultado) {

                                        Log.i(TAG, "SocketService  - response  OK ");
                                        JSONObject dados = obj.getJSONObject("dados");
                                        String status = dados.getString("status");

                                        Log.i(TAG, "status ==> " + status);
                                        if (status.equals("OL")) {
                                            Log.i(TAG, "sucesso OL");
                                            createSocketConnection();

                                        } else {
                                            Log.i(TAG, "NOT sucesso OL");
                                            stopSelf();
                                        }
                                    } else {
                                        stopSelf();
                                    }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            });
        } else {
            stopSelf();
        }
    }

    private synchronized void createSocketConnection() {

        Log.e(TAG, "createSocketConnection: ");

        try {
            // A socket is built only once per service instance; later calls do nothing while a
            // socket object exists.
            if (socket == null) {
                JSONObject data = new JSONObject();
                data.put("registroId", registroId);
                data.put("idProf", idMotoboy);
                data.put("dominio", dominio);
                data.put("versao", ConfiguracaoCliente.versaoApp);

                // The handshake query carries the registration id, professional id, domain and app
                // version as "json=<object>", and reconnection is retried every 60 seconds with no
                // practical limit.
                IO.Options opts = IO.Options.builder()
                        .setQuery("json=" + data.toString())
                        .setReconnection(true)
                        .setReconnectionAttempts(MAX_RECONNECTION_ATTEMPTS)
                        .setReconnectionDelay(RECONNECTION_DELAY).build();

                //get url from sharedPreferences
                Util util = new Util(getApplicationContext());
                // The server address comes from the "urlSocketIO" preference. Any exception while
                // building or connecting is caught below and only logged.
                String urlSocket = util.getSharedPreferences("urlSocketIO");

                Log.e(TAG, "urlSocketIO: " + urlSocket);
                socket = IO.socket(URI.create(urlSocket), opts);
                socket.connect();

                // On Connect
                socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.i(TAG, " onConnect : Connected");
                    }
                });

                // On Disconnect
                socket.on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.i(TAG, " onDisconnect : Disconnected");
                    }
                });

                // On ConnectError
                socket.on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
                    @Override
                    public void call(Object... objects) {
                        Log.i(TAG, " onConnectError : Failed to connect...");
                    }
                });

                // Identifies this connection as a "professional" and repeats the query fields in
                // the registration message.
                JSONObject info = new JSONObject();
                info.put("registroId", registroId);
                info.put("idProf", idMotoboy);
                info.put("dominio", dominio);
                info.put("identifier", "professional");
                info.put("versao", ConfiguracaoCliente.versaoApp);

                Log.i(TAG, "Obj : " + info.toString());
                socket.emit("send-server-app", info.toString());

            }
        } catch (Exception e) {
            Log.i(TAG, "Exception " + e.getMessage());
        }
    }

    private void createLocation() {
        Log.e(TAG, "createLocationCallback: ");

        // Only obtains the LocationManager; requestLocationUpdates skips subscribing when it is
        // null.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    private String getDominio(String urlMobile) {
        String _dominio = null;
        try {
            URL url_mobile = new URL(urlMobile);
            _dominio = url_mobile.getHost().replace("www.", "");
        } catch (MalformedURLException e) {
            Log.i(TAG, " getDominio :MalformedURLException." + e.getMessage());
        }
        return _dominio;
    }

    /**
     * The "prof-offline" message with status "OF" is emitted before disconnecting, so the server
     * receives it while the connection is still open.
     */
    private void closeSocketConnection() {
        if (socket != null) {
            JSONObject info = new JSONObject();
            try {
                info.put("idProf", idMotoboy);
                info.put("dominio", dominio);
                info.put("status", "OF");
                info.put("versao", ConfiguracaoCliente.versaoApp);
                socket.emit("prof-offline", info.toString());
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: " + e.getMessage());
            }
            socket.disconnect();
            socket.close();
        }
    }


    private void stopLocationUpdates() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    private void sendLocation(Location location) {

        Util util = new Util(getApplicationContext());

        // Runs the permission check at most once per scheduled interval. The time starts empty, so
        // the first sent fix always triggers a check, and agendaProximaIteracao sets the next
        // time.
        if (proxMonitoramento.equals("") || util.isTimeAfter(proxMonitoramento)) {
            proxMonitoramento = util.agendaProximaIteracao();
            checkPermission();
        }

        // Only fixes within 5 m of the last sent one reach the throttle. Among those, only exactly
        // equal coordinates are throttled, and close but different fixes fall through and are
        // sent. The first fix, and any fix 5 m or more away, is sent directly.
        if (previousLocation != null && location.distanceTo(previousLocation) < MIN_DISTANCE) {

            if (
                    previousLocation.getLatitude() == location.getLatitude() &&
                            previousLocation.getLongitude() == location.getLongitude()) {
                Log.e(TAG, "location: Mesma Localizacao   ");
                // The first identical fix is let through because no time is recorded yet. Later
                // identical fixes return early, without updating previousLocation, until
                // Util.isTimeAfter(minute, second, 20) reports the recorded time as passed.
                if ((minute != 0 || second != 0)) {
                    if (!util.isTimeAfter(minute, second, 20)) {
                        Log.e(TAG, "sendLocation:  return ");
                        return;
                    }
                }

                // Records the current minute and second as the moment an identical fix was last
                // sent. A real time of minute 0 second 0 is indistinguishable from "none
                // recorded".
                Calendar c = Calendar.getInstance();
                minute = c.get(Calendar.MINUTE);
                second = c.get(Calendar.SECOND);

                Log.e(TAG, "sendLocation:  proxMonitoramentoLocalizacao " + "  minute " + minute + " second " + second);

            } else {
                Log.e(TAG, "location: Não Mesma localizacao   " + location.distanceTo(previousLocation));
            }

        } else if (previousLocation != null) {
            Log.e(TAG, "location: -2   " + location.distanceTo(previousLocation));
        }

        JSONObject data = new JSONObject();

        try {
            // Coordinates are sent as strings, with status "OL" and the battery optimization state
            // and charge level.
            data.put("lat", String.valueOf(location.getLatitude()));
            data.put("lng", String.valueOf(location.getLongitude()));
            data.put("idProf", idMotoboy);
            data.put("dominio", dominio);
            data.put("status", "OL");

            data.put("bateria", util.getBatteryOptimizations());
            data.put("bateriaNivel", util.getBatteryPercentage());
            data.put("versao", ConfiguracaoCliente.versaoApp);

            // onLocationChanged only calls this method while the socket is connected, so the
            // socket is non-null here.
            socket.emit("newMessageReceived", data.toString());
        } catch (JSONException e) {
            Log.e(TAG, "JSONException: " + e.getMessage());
        }

        // Updated only for fixes that were not throttled, so comparisons are always against the
        // last sent position.
        previousLocation = location;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The offline message is emitted before location updates are removed. The wake lock check
        // covers a destroy that happens before any start command acquired it.
        closeSocketConnection();
        stopLocationUpdates();
        if (wakeLock != null) wakeLock.release();
        Log.d(TAG, "onDestroy ");
    }

    private void checkPermission() {

        Log.v(TAG, "--> LocationSocketService  checkPermission<--");

        Util util = new Util(this);

        String _idprof = util.getSharedPreferences("idProf");
        CheckPermissionBackgroundService checkPermissionBackground = new CheckPermissionBackgroundService(getApplicationContext(), _idprof);
        // A false result means problems were found, and their details are read from the checker's
        // jsonArray; an empty array posts nothing.
        Boolean permissoesOk = checkPermissionBackground.verificationPermission();

        if (!permissoesOk) {                              // Retorna false = tem problema
            JSONArray erros = checkPermissionBackground.jsonArray;
            Log.v(TAG, "LocationSocketService :: Erro " + erros.toString());
            if (erros.length() > 0) {
                this.postServeError(erros.toString());
            }
        }
    }

    private void postServeError(String json) {

        Util util = new Util(this);

        String idMotoboy = util.getSharedPreferences("idProf");
        String token = util.getSharedPreferences("tokenProf");

        boolean sucesso = true;

        // Both the stored id and the token are required; without either one, the error report is
        // silently skipped.
        if (idMotoboy.equals("")
                || token.equals("")
        ) {
            sucesso = false;
        }

        if (sucesso) {

            String baseurl = "https://";

            try {
                int TIMEOUT = 15;

                OkHttpClient client = new OkHttpClient.Builder()
                        .connectTimeout(TIMEOUT * 1000, TimeUnit.MILLISECONDS)
                        .readTimeout(TIMEOUT * 1000, TimeUnit.MILLISECONDS)
                        .writeTimeout(TIMEOUT * 1000, TimeUnit.MILLISECONDS)
                        .build();

                String host = UrlCliente.host;
                // The token travels in the query string as tokenAut, so the log line below
                // rebuilds the URL without it.
                String urlcompleta = "/mobile/v50/recebeLogsApp.php?tokenAut=" + token + "&idMotoboy=" + idMotoboy;
                String requestURL = baseurl + host + urlcompleta;

                // The JSON array of errors is sent as the single form field "dados".
                RequestBody body = new FormBody.Builder().add("dados", json).build();

                Request request = new Request.Builder()
                        .url(requestURL)
                        .post(body)
                        .build();

                Log.i(TAG, "postServeError Json ==" + json);
                Log.i(TAG, "requestURL =  " + baseurl + host + "/mobile/v50/recebeLogsApp.php?idMotoboy=" + idMotoboy);

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.i(TAG, "onFailure " + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try (ResponseBody responseBody = response.body()) {
                            if (!response.isSuccessful()) {
                                String responseText = response.body().string();
                                Log.i(TAG, "response ==" + responseText);
                            } else {
                                Log.i(TAG, "responseBody " + response.body().string());
                            }
                        }
                    }
                });
            } catch (Exception e1) {
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {

        Log.d(TAG, "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude());


        // Fixes arriving before the status check opens the socket, or during a reconnect gap, are
        // discarded rather than queued.
        if (socket != null && socket.connected()) {
            sendLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    private void requestLocationUpdates() {
        try {
            if (locationManager != null) {
                // Minimum distance 0 means every fix arriving at least 1000 ms apart is delivered,
                // and distance filtering happens in sendLocation. A SecurityException from missing
                // location permission is swallowed, leaving the service without updates.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL_IN_MIL,
                        0,
                        this);
            }
        } catch (SecurityException ex) {
        }

    }
}
