package com.syreto;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the terms of use for the professional given in the extra idMotoboy, as the backend serves
 * them; Back closes it.
 */
public class TermoAppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links open inside this WebView instead of the browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        String urlBase = new Util(this).getSharedPreferences("urlBase");
        // For example, urlBase ".../mobile/v50" and idMotoboy "102" give
        // ".../mobile/v50/termoApp?idMotoboy=102".
        webView.loadUrl(urlBase + "/termoApp?idMotoboy=" + getIntent().getStringExtra("idMotoboy"));
    }
}
