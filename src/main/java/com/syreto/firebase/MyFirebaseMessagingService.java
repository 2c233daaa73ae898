/*
 * Receives Firebase Cloud Messaging tokens and messages and turns message data into actions on the
 * location socket service, on local storage and on notifications. onNewToken stores each token in
 * shared preferences. onMessageReceived checks the data keys connection, alarm and clearStorage in
 * that order and handles only the first one present; if none is present it shows the notification
 * payload. Two helpers call the backend asynchronously with OkHttp, using the professional id and
 * token read through Util, and a successful reply with status "OL" starts LocationSocketService.
 * Notifications go through NotificationFactory, with PendingIntents that open MainActivity and
 * carry extras for it.
 */
package com.syreto.firebase;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.syreto.MainActivity;
import com.syreto.NotificationFactory;
import com.syreto.StorageUtils;
import com.syreto.UrlCliente;
import com.syreto.Util;
import com.syreto.socketes.LocationSocketService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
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

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * SimpleApplication uses the same tag string, so filtering logcat by it shows token setup and
     * message handling together.
     */
    private static final String TAG = "APP_MAPP_FIREBASE";
    /**
     * FCM calls this when the registration token changes. The new token replaces any stored
     * idFirebase value, whereas SimpleApplication writes that key only when it is empty, so the
     * value written here takes precedence.
     */
    @Override
    public void onNewToken(String token) {

        Log.d(TAG, "Refreshed token: " + token);
        if (token != null) {
            new Util(getApplicationContext())
                    .setSharedPreferences("idFirebase", token);


        }


    }




    /**
     * A message that carries both connection and alarm is handled only as a connection message,
     * because the alarm and clearStorage keys are checked only when connection is absent.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);


        try {
            Map<String, String> data = remoteMessage.getData();
            Log.v(TAG, "->>Message data payload: " + remoteMessage.getData().toString());
            Log.v(TAG, "->> Priority : " + remoteMessage.getPriority());

            // When connection is "on" and the priority is 1 (RemoteMessage.PRIORITY_HIGH), the
            // backend status is checked. With any other priority, Android 12 and later post the
            // battery notice and report to the server, and earlier versions do nothing.
            if (data.get("connection") != null) {
                if (data.get("connection").equals("on")) {
                    if (remoteMessage.getPriority() == 1) {
                        verificaStatusProf();

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            sendNotificationPermision();
                            enviarMsgErroBateriaOtimizada();
                        }
                    }

                } else {
                    // Any connection value other than "on" stops the location socket service.
                    stopService(new Intent(this, LocationSocketService.class));
                }

            } else {

                // Both "true" and "false" start LocationSocketService. "true" also shows a
                // notification when both msg and titulo are present, and any other alarm value is
                // ignored.
                if (data.get("alarm") != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.v(TAG, "->>jsonObject: alarm " + jsonObject.toString());
                    String alarm = data.get("alarm");
                    if (alarm.equals("true")) {
                        Log.v(TAG, "->>jsonObject: alarm --> true");

                        if (data.get("msg") != null && data.get("titulo") != null) {
                            String msg = data.get("msg");
                            String titulo = data.get("titulo");
                            Log.v(TAG, "->>jsonObject: alarm  msg-->" + msg);
                            Log.v(TAG, "->>jsonObject: alarm  titulo-->" + titulo);
                            sendNotification(NotificationFactory.CHANNEL_ID_SERVICO_SEGUNDO_PLANO, titulo, msg);
                        }

                        // From API 26 an app in the background cannot start an ordinary service,
                        // so startForegroundService is used there, and the started service must
                        // then call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService( new Intent(getApplicationContext(), LocationSocketService.class));
                        }else{
                            startService( new Intent(getApplicationContext(), LocationSocketService.class));
                        }


                    } else if (alarm.equals("false")) {
                        Log.v(TAG, "->>jsonObject: alarm --> false");

                        // Unlike the true branch, these calls go through the application context;
                        // both start the same service.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            getApplicationContext().startForegroundService( new Intent(getApplicationContext(), LocationSocketService.class));
                        }else{
                            getApplicationContext().startService( new Intent(getApplicationContext(), LocationSocketService.class));
                        }

                    }

                } else if (data.get("clearStorage") != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    Log.v(TAG, "->>jsonObject: clearStorage " + jsonObject.toString());
                    String clearStorage = data.get("clearStorage");
                    // Storage is cleared only for the exact string "true". Because this branch is
                    // chosen whenever the key exists, any other value also skips the notification
                    // fallback.
                    if (clearStorage.equals("true")) {
                        Log.v(TAG, "->>jsonObject: clearStorage --> true");
                            StorageUtils storageUtils = new StorageUtils(this);
                        storageUtils.clearApplicationData();
                    }
                } else {
                    // Fallback for messages with none of the control keys. Output appears only
                    // when the message has a notification payload, and the whole data map travels
                    // with it to MainActivity.
                    JSONObject jsonObject = new JSONObject(data);
                    Log.v(TAG, "->>jsonObject: " + jsonObject.toString());
                    // Check if message contains a notification payload.
                    if (remoteMessage.getNotification() != null) {

                                Log.v(TAG, "Message data getBody: " + remoteMessage.getNotification().getBody());
                                Log.v(TAG, "Message data getTitle: " + remoteMessage.getNotification().getTitle());
                                Log.v(TAG, "Message data getChannelId: " + remoteMessage.getNotification().getChannelId());
                                sendNotification(remoteMessage.getNotification().getChannelId(),
                                        remoteMessage.getNotification().getTitle(),
                                        remoteMessage.getNotification().getBody(), data);
                    }
                }
            }


        } catch (Exception erro) {
            // Any exception from parsing or dispatching is logged and not rethrown, so a malformed
            // message ends here without further action.
            Log.v(TAG, "->>Exception  " + erro.getMessage());
        }


    }



    /**
     * Builds a notification that opens MainActivity with the message data as a JSON string in the
     * "data" extra; for example, data {"id":"12"} arrives as the string {"id":"12"}.
     */
    private void sendNotification(String channelId, String title, String message, Map<String, String> dataSend) {

        NotificationFactory notification = new NotificationFactory(getApplicationContext());

        JSONObject jsonObject = new JSONObject(dataSend);
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("data", jsonObject.toString());
        // NEW_TASK is needed because the intent starts from a service context; CLEAR_TASK then
        // discards any existing task of MainActivity, so the tap opens a fresh one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Carries the value getNotificarionId returns for this channel, the same value used as the
        // request code below.
        notificationIntent.putExtra("notificarionId", notification.getNotificarionId(channelId));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        // Adds the parent activities declared for MainActivity in the manifest, so Back from the
        // opened screen passes through them; with no declared parent, only MainActivity is on the
        // stack.
        stackBuilder.addParentStack(notificationIntent.getComponent());
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent resultPendingIntent;
        // Apps targeting Android 12 must state PendingIntent mutability, hence FLAG_IMMUTABLE
        // there. PendingIntents to MainActivity with the same request code are treated as one, and
        // FLAG_UPDATE_CURRENT replaces their extras with this message's data.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            notification.getNotificarionId(channelId),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
        } else {
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            notification.getNotificarionId(channelId),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }

        notification.createNotification(resultPendingIntent,
                channelId, title, message);
    }

    /**
     * Same flow as the four-argument version but without a data extra; the alarm branch uses it
     * with the msg and titulo values.
     */
    private void sendNotification(String channelId, String title, String message) {


        NotificationFactory notification = new NotificationFactory(getApplicationContext());

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        notificationIntent.putExtra("notificarionId", notification.getNotificarionId(channelId));

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
        stackBuilder.addParentStack(notificationIntent.getComponent());
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent resultPendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            notification.getNotificarionId(channelId),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    );
        } else {
            resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            notification.getNotificarionId(channelId),
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
        }

        notification.createNotification(resultPendingIntent,
                channelId, title, message);
    }

    /**
     * Posts an "Alerta" notice on the CHANNEL_ID_MSGINFO channel; a tap opens MainActivity with
     * batteryRestriction set to "S". It uses a plain activity PendingIntent with request code 0
     * and no back stack, so repeated calls reuse one PendingIntent.
     */
    private void sendNotificationPermision() {

        NotificationFactory notification = new NotificationFactory(getApplicationContext());

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.putExtra("batteryRestriction", "S");

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        notification.createNotification(pendingIntent,
                NotificationFactory.CHANNEL_ID_MSGINFO, "Alerta", "Você está online e fechou seu aplicativo...");
    }


    /**
     * Asks the server for the professional's status and starts the location socket service only
     * when it answers "OL".
     */
    private void verificaStatusProf() {

        Util util = new Util(this);
        String idProf = util.getSharedPreferences("idProf");
        String token = util.getSharedPreferences("tokenProf");
        String urlBase = util.getSharedPreferences("urlBase");

        // Returns without a request when idProf or tokenProf is an empty string.
        if (!"".equals(idProf) && !"".equals(token)) {

            // Each call builds its own client with 20-second connect, read and write timeouts; a
            // backend that stays silent longer ends in onFailure.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)
                    .build();

            String url = "/buscarStatus?idProf=" + idProf;


            // The path is appended to the stored base, so a base ending in /api becomes
            // .../api/buscarStatus?idProf=5 for id 5.
            String requestURL = urlBase + url;
            Log.e(TAG, "requestURL: 1 " + requestURL);

            Request request = new Request.Builder()
                    .url(requestURL)
                    .addHeader("Authorization", "Bearer " + token)
                    .get()
                    .build();

            // enqueue returns at once and runs the request on OkHttp worker threads, so these
            // callbacks run off the main thread, possibly after onMessageReceived has returned.
            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure " + e.getMessage());

                    // On Android 12 and later, a failed request falls back to the battery notice;
                    // earlier versions only log.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        sendNotificationPermision();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //noinspection unused

                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            response.body().string();
                        } else {
                            String jsonPayload = response.body().string();
                            Log.i(TAG, "responseBody " + jsonPayload);
                            try {

                                // The expected shape is
                                // {"resultado":true,"dados":{"status":"OL"}}. That exact status
                                // starts the location service, and any other status only logs. A
                                // missing key or a non-JSON body throws JSONException, which is
                                // caught, so nothing more happens.
                                JSONObject jsonObject = new JSONObject(jsonPayload);
                                if (jsonObject.getBoolean("resultado")) {

                                    if (jsonObject.getBoolean("resultado")) {

                                        Log.i(TAG, "MyFirebaseMessagingService  - response  OK ");
                                        Log.i(TAG, "status ==> " + jsonObject.getJSONObject("dados").getString("status"));
                                        if (jsonObject.getJSONObject("dados").getString("status").equals("OL")) {
                                            Log.i(TAG, "sucesso OL");
                                            Intent serviceIntent = new Intent(getApplicationContext(), LocationSocketService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(serviceIntent);
                                            } else {
                                                startService(serviceIntent);
                                            }
                                        } else {
                                            Log.i(TAG, "NOT sucesso OL");
                                        }
                                    } else {
                                        stopSelf();
                                    }
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Reports a battery-optimization log entry to the server. It ignores the stored urlBase and
     * always sends to UrlCliente.host over https.
     */
    private void enviarMsgErroBateriaOtimizada() {

        Util util = new Util(this);
        String idProf = util.getSharedPreferences("idProf");
        String token = util.getSharedPreferences("tokenProf");


        if (!"".equals(idProf) && !"".equals(token)) {

            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(20000, TimeUnit.MILLISECONDS)
                    .readTimeout(20000, TimeUnit.MILLISECONDS)
                    .writeTimeout(20000, TimeUnit.MILLISECONDS)
                    .build();

            String url = "/mobile/v50/recebeLogsApp.php?tokenAut=" + token +
                    "&idMotoboy=" + idProf;


            String requestURL = "https://" + UrlCliente.host + url;
            // The token travels in the query string, so only the endpoint is logged
            Log.e(TAG, "requestURL: 2  " + "https://" + UrlCliente.host + "/mobile/v50/recebeLogsApp.php");

            // The payload is an array with one log object. For example, idProf "7" gives dados =
            // [{"idMotoboy":"7","idServico":"","data":"<yyyy-MM-dd
            // HH:mm:ss>",...,"menu":"bateriaOtimizada"}].
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            try {
                Date c = new Date();
                // With no locale or time zone given, SimpleDateFormat uses the device defaults, so
                // the timestamp is in local time.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                JSONObject newObj = new JSONObject();
                newObj.put("idMotoboy", idProf);
                newObj.put("idServico", "");
                newObj.put("data", df.format(c));
                newObj.put("logs", "A otimização da bateria está ativada.");
                newObj.put("ativo", "S");
                newObj.put("status", "");
                newObj.put("menu", "bateriaOtimizada");
                jsonArray.put(newObj);
            } catch (JSONException e) {

            }
            Log.e(TAG, "Json : " + jsonArray.toString());


            // The array goes out as a single URL-encoded form field named dados, not as a JSON
            // request body.
            RequestBody body = new FormBody.Builder()
                    .add("dados", jsonArray.toString())
                    .build();

            // No Authorization header is added; authentication is carried by the tokenAut query
            // parameter.
            Request request = new Request.Builder()
                    .url(requestURL)
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    //noinspection unused

                    try (ResponseBody responseBody = response.body()) {
                        if (!response.isSuccessful()) {
                            response.body().string();
                        } else {
                            String jsonPayload = response.body().string();
                            Log.i(TAG, "responseBody " + jsonPayload);
                            try {

                                // The reply is handled like the one in verificaStatusProf:
                                // resultado true with dados.status "OL" also starts
                                // LocationSocketService, so this report can start the service too.
                                JSONObject jsonObject = new JSONObject(jsonPayload);
                                if (jsonObject.getBoolean("resultado")) {

                                    if (jsonObject.getBoolean("resultado")) {

                                        Log.i(TAG, "MyFirebaseMessagingService  - response  OK ");
                                        Log.i(TAG, "status ==> " + jsonObject.getJSONObject("dados").getString("status"));
                                        if (jsonObject.getJSONObject("dados").getString("status").equals("OL")) {
                                            Log.i(TAG, "sucesso OL");
                                            Intent serviceIntent = new Intent(getApplicationContext(), LocationSocketService.class);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                startForegroundService(serviceIntent);
                                            } else {
                                                startService(serviceIntent);
                                            }
                                        } else {
                                            Log.i(TAG, "NOT sucesso OL");
                                        }
                                    } else {
                                        stopSelf();
                                    }
                                }

                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            });
        }
    }


}
