/*
 * Lets code on any thread drive a WebView, either by evaluating a script or by loading a URL. The
 * work is posted to the activity's UI thread, as WebView requires.
 */
package com.syreto;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

public class JsHandler {
    private static final String TAG = "JsHandler";
    Activity activity;
    WebView webView;

    public JsHandler(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Does nothing but log if the activity is finishing. The null callback means the script's
     * return value is discarded.
     */
    public void javaFnCall(final String webUrl){
        if(!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i(TAG, "javaFnCall  = " + webUrl);
                    webView.evaluateJavascript(webUrl, null);
                }
            });
        }else{
            Log.e(TAG," javaFnCall Activity Finishing "+activity.getLocalClassName()+" :: "+webUrl);
        }
    }


    /**
     * Uses the same finishing check and UI-thread posting, then loads the string as a URL.
     */
    public void javaUrlCall(final String webUrl){
        if(!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Log.i(TAG, "javaUrlCall url   = " + webUrl);
                    webView.loadUrl(webUrl);
                }
            });
        }else{
            Log.e(TAG," javaUrlCall Activity Finishing "+activity.getLocalClassName());
        }
    }

}
