/*
 * Asks Firebase Messaging for the device's token asynchronously and stores it under idFirebase in
 * the app's preferences. It writes only when the token differs from the stored value. A failed
 * task is logged and leaves the stored value as it was.
 */
package com.syreto.firebase;

import android.content.Context;
import android.util.Log;

import com.syreto.Util;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Keeps the stored "idFirebase" equal to the current FCM token. Without a FirebaseApp,
 * FirebaseMessaging.getInstance() throws.
 */
public class TokenFirebase {

    private static final String TAG = "APP_MAPP_FIREBASE";

    private final Context context;

    public TokenFirebase(Context context) {
        this.context = context;
    }

    public void verificaTokenFirebase() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.v(TAG, "TokenFirebase - token failed", task.getException());
                return;
            }
            String token = task.getResult();
            Util util = new Util(context);
            // A null token, or one equal to the stored value, writes nothing.
            if (token != null && !token.equals(util.getSharedPreferences("idFirebase"))) {
                util.setSharedPreferences("idFirebase", token);
            }
        });
    }
}
