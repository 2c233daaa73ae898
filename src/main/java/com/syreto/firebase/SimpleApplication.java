/*
 * Runs when the process starts and asks Firebase Messaging for the current registration token,
 * which arrives later in a callback. If the stored idFirebase preference is empty, the token is
 * saved there; if urlBase is empty, it is set to https plus UrlCliente.host and UrlCliente.uri.
 * Values already stored, including tokens written by onNewToken, are kept.
 */
package com.syreto.firebase;

import android.app.Application;
import android.util.Log;

import com.syreto.UrlCliente;
import com.syreto.Util;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class SimpleApplication extends Application {

    private static final String TAG = "APP_MAPP_FIREBASE";
    @Override
    public void onCreate() {
        super.onCreate();

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // On failure the listener returns before touching either preference, so
                    // urlBase also stays unset until a later start fetches the token.
                    if (!task.isSuccessful()) {
                        Log.v(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.v(TAG, "SimpleApplication - token ==  " + token);
                    Util util = new Util(getApplicationContext());
                    String idFirebase = util.getSharedPreferences("idFirebase");
                    String urlBase = util.getSharedPreferences("urlBase");
                    Log.v(TAG, "SimpleApplication - idFirebase ==  " + idFirebase);
                    Log.v(TAG, "SimpleApplication - urlBase ==  " + urlBase);
                    // A stored token is not overwritten here; rotated tokens are recorded by
                    // onNewToken in the messaging service.
                    if (idFirebase.equals("")) {
                        if (token != null) {
                            util.setSharedPreferences("idFirebase", token);
                            Log.v(TAG, "SimpleApplication - idFirebase ==  " + util.getSharedPreferences("idFirebase"));
                        }
                    }

                    if (urlBase.equals("")) {
                        // This base is what verificaStatusProf later extends with /buscarStatus.
                        String url = "https://" + UrlCliente.host + UrlCliente.uri;

                        util.setSharedPreferences("urlBase", url);
                        Log.v(TAG, "SimpleApplication - urlBase ==  " + url);
                    }

                }
            });
        } catch (Exception e) {
            // Catches exceptions raised while requesting the token. Exceptions thrown later inside
            // onComplete run outside this try block and are not caught here.
            Log.v(TAG, "SimpleApplication - Exception ==  " + e.getMessage());
        }

    }
}
