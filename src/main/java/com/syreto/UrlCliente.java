package com.syreto;

/**
 * Addresses the app talks to. They point at the backend stand-in on this machine (stubs/backend):
 * url is the web app the WebView opens, host the backend's host and port (the code puts "https://"
 * before it) and uri the API path under host.
 */
public class UrlCliente {

    public static final String host = "127.0.0.1:8443";

    public static final String uri = "/mobile/v50";

    public static final String url = "https://" + host + "/app";
}
