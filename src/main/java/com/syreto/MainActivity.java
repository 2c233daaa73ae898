/*
 * Hosts a web application in a WebView and connects it to device features: location, camera and
 * gallery, runtime permissions, notifications, a foreground location service and in-app updates.
 * onCreate reads the launch extras into a one-shot navegar route, starts a background fetch of
 * urlReact, checks for updates and the Firebase token, and asks for permissions; setupApp then
 * configures the WebView and loads getUrl(). The page drives everything else through the
 * AndroidInterface bridge (WebAppInterface), which reads and writes shared preferences through
 * Util, opens helper activities and settings screens, and starts or stops LocationSocketService.
 * The results of those activities come back through onActivityResult, keyed by request code, which
 * either calls page functions or reloads getUrl(). Shared preference keys such as token, urlReact,
 * urlBase, idFirebase and fakeGPS are the state shared by the bridge, getUrl and the service
 * launcher.
 */
package com.syreto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.syreto.firebase.TokenFirebase;
import com.syreto.socketes.LocationSocketService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements LocationListener {

   /**
    * Request code for the FotoProtocolo or QRCodeActivity screen that ativaCamera opens;
    * onActivityResult turns its result into JSON with preparaJson and hands it to the page's
    * finalizouEnvio.
    */
   private final int REQUEST_CODE_ATIVITY_FOTO = 145;

   /**
    * Request code for PermissaoActivity. onActivityResult reads statusOnline, idProf, token,
    * endpoint and qtdServico back from its result to decide whether to start the location service
    * and reload the page.
    */
   private final int REQUEST_CODE_ATIVITY_PERMISSION = 200;

    /**
     * Request code for the flexible update flow; install progress arrives through the listener
     * field below.
     */
    private final int REQUEST_CODE_ATIVITY_UPDATE_APP = 350;

    /**
     * Route from the launch intent. urlParametros appends it to the next URL it builds and then
     * clears it, so the route affects one page load only.
     */
    private String navegar = "";

    /**
     * Wait before removeNotification cancels a notification: 10000 ms, that is 10 seconds.
     */
    private static final int DELAY_IN_MILLIS = 10000;

    /**
     * Built while the activity is constructed on the main thread, so its delayed runnables run on
     * the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds only the most recent runnable from removeNotification; runnables posted earlier still
     * run, because each call posts its own.
     */
    private Runnable removeNotificationRunnable;

    private static final String TAG = "MAIN";

    /**
     * Assigned only in setupApp, which every onCreate path reaches except the EXIT_APP one.
     */
    private WebView browser;

    /**
     * Has the same value, 156, as PERMISSAO_ACTIVITY, so permission results requested with either
     * name reach the same case in onRequestPermissionsResult. It is also the activity result code
     * used for settings screens, and the page reloads when the user returns from them.
     */
    static final int PERMISSAO_ACTIVITY_ALERTDIALOG = 156;

    static final int PERMISSAO_ACTIVITY = 156;

    /**
     * Request code for openImagePicker; the chosen image goes back to the page as a base64 data
     * URL.
     */
    private static final int REQUEST_IMAGE_PICK = 100;

    private LocationManager locationManager;

    /**
     * Latest GPS fix from onLocationChanged, or the fallback that getLocation fills in; isFakeGPS
     * and getLocation read it.
     */
    private Location location;

    /**
     * Kept so that stopBackgroundLocation stops the service with the same intent that startService
     * built.
     */
    private Intent mForegroundServiceIntent;

    private String errorMSgInternet;

    /**
     * Created in setupApp before the JavaScript bridge is added, so the bridge's check methods
     * find it already set.
     */
    private CheckPermission checkPermission;

    /**
     * removeNotification cancels notifications by id through this object.
     */
    private NotificationFactory notificationFactory;

    /**
     * viewProgress and iconeCliente are shown while a page loads and hidden when it finishes or
     * times out.
     */
    private View viewProgress;

    private ImageView iconeCliente;

    /**
     * Created in onCreate; onDestroy unregisters the install listener from it.
     */
    private AppUpdateManager appUpdateManager;

    /**
     * Runs script in the page; used for finalizouEnvio after a photo and for clearFakeGPSBlock on
     * pause.
     */
    private JsHandler jsHandler;

    private String diretorioFotoImagem;

    /**
     * Registered in verificarAtualizacaoApp to follow a flexible update download; once the status
     * is DOWNLOADED it offers the restart snackbar.
     */
    private InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytesToDownload = state.totalBytesToDownload();


        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    };

    /**
     * Flattens a bundle into text for the log. For example, a bundle with navegar=pedidos gives
     * "Bundle{ navegar => pedidos; }Bundle", and a null bundle gives null.
     */
    public String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }

    /**
     * Asks for update info. When an update is available and the FLEXIBLE type is allowed, it
     * starts a flexible update flow tied to REQUEST_CODE_ATIVITY_UPDATE_APP; failures are only
     * logged. The install listener is registered at the end, whatever the outcome, and onDestroy
     * unregisters it.
     */
    private void verificarAtualizacaoApp() {
        Log.v(TAG, "->>verificarAtualizacaoApp <<= ");

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // getting app update status
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            Log.v(TAG, "->>updateAvailability<<= " + appUpdateInfo.updateAvailability());
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                // startUpdateFlowForResult throws SendIntentException when the update screen
                // cannot be launched; the error is logged and the app carries on without the
                // update.
                try {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, REQUEST_CODE_ATIVITY_UPDATE_APP);

                } catch (IntentSender.SendIntentException e) {
                    Log.v(TAG, "ERRO AO DA UPDATE NO APP ");
                }
            }

        });

        appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.v(TAG, "->>onFailure<<= " + e.getMessage());
            }
        });

        appUpdateManager.registerListener(listener);

    }

    /**
     * LENGTH_INDEFINITE keeps the snackbar up until the user acts. REINICIAR calls completeUpdate,
     * which installs the downloaded update and restarts the app.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make( findViewById(R.id.coordinatorLayout),
                        "Uma atualização acabou de ser baixada.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("REINICIAR", view -> appUpdateManager.completeUpdate());

        snackbar.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final String nameApp = this.getResources().getString(R.string.app_name);

        // Started first so the network fetch runs alongside the rest of onCreate. The fetch is
        // asynchronous, so the first getUrl may still use the urlReact stored on an earlier run; a
        // newly fetched value applies from the next page load.
        buscarUrlReact();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);


        // The launch extras pick one of four paths, in this order: a "data" JSON string carrying
        // navegar, a batteryRestriction flag that shows a settings dialog, an EXIT_APP flag that
        // closes the task, or a plain navegar extra.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            Log.v(TAG, "->>Bundle<<= " + bundle2string(extras));
            String data = extras.getString("data");

            if(data != null) {
                Log.v(TAG, "->>data ok  ");
                try {
                    // For example, data {"navegar":"pedidos"} sets navegar to "pedidos". Malformed
                    // JSON or a missing key is ignored, and navegar keeps its previous value.
                    JSONObject jsonData = new JSONObject(data);
                    navegar = jsonData.getString("navegar");
                } catch (JSONException e) {

                }

            }else{
              String batteryRestriction =  extras.getString("batteryRestriction");
              // Only the presence of the batteryRestriction extra matters here, not its value.
              if(batteryRestriction != null){
                  dialogoPermissaoAppFecha("Você está online e fechou seu aplicativo.Para fechar precisa desativar economia de bateria.");
              }else{
                  boolean exit = extras.getBoolean("EXIT_APP");
                  if(exit){
                      // finishAffinity closes this activity and the ones below it in the task. The
                      // return skips the rest of onCreate, so no WebView, update check or
                      // permission request is set up.
                      finishAffinity();
                      return;
                  }else {
                      Log.v(TAG, "->>data null  ");
                      // getString returns null when the extra is absent; urlParametros checks for
                      // null before using navegar.
                      navegar = extras.getString("navegar");
                  }
              }

            }
            Log.v(TAG, "->>navegar  " + navegar);

        }


        errorMSgInternet = "App " + nameApp + " requer conexão com a Internet";

        notificationFactory = new NotificationFactory(this);

        viewProgress = findViewById(R.id.progress);
        iconeCliente = findViewById(R.id.icone_cliente);

        // Fetches a Firebase messaging token only when none is stored under idFirebase yet.
        validarTokenFirebase();

        appUpdateManager = AppUpdateManagerFactory.create(MainActivity.this);

        verificarAtualizacaoApp();


        TokenFirebase tokenFirebase = null;

        try {
            // Any exception from building or checking TokenFirebase is logged so that it cannot
            // stop onCreate.
            tokenFirebase = new TokenFirebase(MainActivity.this);
            tokenFirebase.verificaTokenFirebase();
        }catch (Exception ex){
            Log.e(TAG, "verificaTokenFirebase: " + ex.getMessage());

        }


        // On Android 10 and later the two-stage location flow runs; on older versions the
        // permission batch is requested. Both checks always return true, so setupApp runs on
        // either branch, and the dialogs or requests they start complete later through
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.i(TAG, "-->Android 10 ACCESS_BACKGROUND_LOCATION<--");
            if(checkPermissionsBackgroundLocation()){
                Log.i(TAG, "-->Android 10 ACCESS_BACKGROUND_LOCATION -checkPermissionsBackgroundLocation OK <--");
                setupApp();

            }
        } else {
            boolean permition = checkPermissions();
            if (permition) {
                setupApp();
            }
        }


    }

    /**
     * Configures the WebView: JavaScript and DOM storage on, zoom and scrollbars off, a fixed
     * mobile user agent, MyBrowser with a load timeout, the AndroidInterface bridge, and a chrome
     * client for permission requests, file choosers and console output. getUrl is loaded last so
     * all of these are in place before the first page starts.
     */
    private void setupApp() {
        checkPermission = new CheckPermission(this);

        browser = findViewById(R.id.webView2);
        // The timeout is in seconds; MyBrowser multiplies it by 1000, so 60 becomes 60000 ms.
        browser.setWebViewClient(new MyBrowser(60));
        browser.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.1.1; Galaxy Nexus Build/JRO03C) AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.166 Mobile Safari/535.19");
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setDomStorageEnabled(true);
        browser.setVerticalScrollBarEnabled(false);
        browser.getSettings().setBuiltInZoomControls(false);
        browser.getSettings().setSupportZoom(false);
        browser.getSettings().setDisplayZoomControls(false);
        // Page scripts reach this object as window.AndroidInterface, and only its
        // @JavascriptInterface methods can be called.
        browser.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");

        // Must come after browser is assigned, because jsHandler runs its scripts in this WebView.
        this.jsHandler = new JsHandler( MainActivity.this, browser );


        browser.setWebChromeClient(new WebChromeClient() {
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Log level constants: VERBOSE, DEBUG, INFO, WARNING, ERROR
                Log.d(TAG, cm.message() + " -- From line " +
                        cm.lineNumber() + " of " +
                        cm.sourceId());
                return true;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        // Answers the page's media permission requests, decides file chooser requests and logs
        // console messages to logcat.
        browser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // The grant or deny decision runs on the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Only origins whose host matches the app's URLs get their request
                        // granted; all others are denied.
                        if (isOrigemApp(request.getOrigin())) {
                            // Grants every resource listed in the request, not a subset.
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                Log.d(TAG, "onPermissionRequestCanceled");
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // A chooser that is still waiting is answered with null, so its callback is closed
                // before the new one is stored.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                // The camera intent gets an output URI from FileProvider, so the photo is written
                // to the file from createImageFile. The authority is the package name plus
                // ".provider", and getUriForFile needs a provider declared under that authority.
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    Log.e(TAG, "takePictureIntent != null");
                    String authority = getPackageName();

                    try {
                        // If the file cannot be created, the camera is still offered but without
                        // EXTRA_OUTPUT, and photoURI keeps whatever value it held before.
                        File data = createImageFile();
                        photoURI = FileProvider.getUriForFile(getApplicationContext(), authority + ".provider", data);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e(TAG, "Unable to create Image File", ex);
                    }

                } else {
                    Log.e(TAG, "takePictureIntent == null");
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                // The camera appears as an extra choice beside the gallery picker; either result
                // arrives in onActivityResult under INPUT_FILE_REQUEST_CODE.
                Intent[] intentArray = new Intent[]{takePictureIntent};

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

                // Returning true tells the WebView that the app will answer through
                // mFilePathCallback.
                return true;
            }


            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Log level constants: VERBOSE, DEBUG, INFO, WARNING, ERROR
                Log.d(TAG, cm.message() + " -- From line " +
                        cm.lineNumber() + " of " +
                        cm.sourceId());
                return true;
            }



        });

        browser.loadUrl( getUrl() );
    }

    private boolean isOrigemApp(Uri origem) {
        if (origem == null || origem.getHost() == null) {
            return false;
        }
        Util util = new Util(getApplicationContext());
        String[] urlsApp = {UrlCliente.url, util.getSharedPreferences("urlReact")};
        for (String urlApp : urlsApp) {
            if (urlApp == null || urlApp.isEmpty()) {
                continue;
            }
            String hostApp = Uri.parse(urlApp).getHost();
            if (hostApp != null && hostApp.equalsIgnoreCase(origem.getHost())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the start URL as base, "?", then urlParametros(token). For example, with token "abc",
     * UrlCliente.host "h" and navegar "pedidos" it gives
     * "<base>?tokenUsuario=abc&dominio=h&navegar=pedidos". urlParametros clears navegar, so
     * calling getUrl again gives the same URL without the route.
     */
    private String getUrl() {
        String urlMap = UrlCliente.url;
        String urlReact = "";
        String token = ""; //pegar do sharedPreferences, se tiver token na memoria
        Util util = new Util(getApplicationContext());
        // Both stored values are treated as non-null strings, with empty meaning unset.
        token = util.getSharedPreferences("token");
        urlReact = util.getSharedPreferences("urlReact");
        Log.i( TAG, "urlReact  == " + urlReact);
        String parametros = urlParametros(token);
        String map = urlMap + '?' + parametros;
        // When a non-empty urlReact is stored it becomes the base in place of UrlCliente.url,
        // subject also to the check on UrlCliente.url; the parameters stay the same either way.
        if(UrlCliente.url != "http://192.168.3.14:3000" && ! urlReact.equals("") ){
            map = urlReact + '?' + parametros;
        }

        // The token is replaced by *** in the log so the stored session token is not written to
        // logcat.
        Log.i( TAG, "url == " + (token.isEmpty() ? map : map.replace(token, "***")));

        return map;
    }

    /**
     * Orders the parameters as token first when present, then dominio, then navegar. With no token
     * and no route the result is just "dominio=" plus UrlCliente.host.
     */
    private String urlParametros(String token) {
        String dominio = "dominio=" + UrlCliente.host;
        String tkn = "";

        if(!token.isEmpty()){
            tkn = "tokenUsuario=" + token + "&" + dominio;
        }else{
            tkn = dominio;
        }

        if(navegar != null && navegar != ""){
            tkn = tkn + "&navegar=" + navegar;
            // Clearing the route makes it one-shot, so reloads after the first return to the
            // default page.
            navegar = "";
        }

        return tkn;
    }

    /**
     * Saves the WebView's history into the bundle so onRestoreInstanceState can bring the same
     * pages back after the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        browser.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        browser.restoreState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // GPS updates come no more often than every 5000 ms with a minimum distance of 0 m, and
        // only while the activity is resumed with fine location granted; onPause removes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
                }

            }
        }

    }


    @Override
    protected void onPause() {
        super.onPause();

        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }

        if( jsHandler != null ){
            // Calls the page's clearFakeGPSBlock. The script's own try/catch sends a missing or
            // failing function to the page console instead of letting it throw.
            jsHandler.javaFnCall("try{ javascript:window.clearFakeGPSBlock(); }catch (ex){ console.error(ex.message) }");
        }

    }

    @Override
    public void onLocationChanged(Location location) {
        // Stores the fix for isFakeGPS and getLocation; nothing else is done with it here.
        this.location = location;
        String lat = String.valueOf(location.getLatitude());
        String longit = String.valueOf(location.getLongitude());
        String locationAuthentic = "Localização autêntica: " + lat + ", " + longit;
        Log.i(TAG, locationAuthentic);

    }


    private void startService(String idProf, String tokenProf, String endPoint ) {

        final Util util = new Util(getApplicationContext());
        String urlBase = util.getSharedPreferences("urlBase");
        Log.v(TAG, " urlBase   :" + urlBase);

        String urlPost = urlBase + "/" + endPoint;

        Log.v(TAG, " urlPost   :" + urlPost);

        util.setSharedPreferences("idProf", idProf);
        util.setSharedPreferences("urlPost", urlPost);
        util.setSharedPreferences("tokenProf", tokenProf);

        mForegroundServiceIntent = new Intent(getApplicationContext(), LocationSocketService.class);


        mForegroundServiceIntent.putExtra("idProf", idProf);
        mForegroundServiceIntent.putExtra("token", tokenProf);
        mForegroundServiceIntent.putExtra("url", urlPost);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(mForegroundServiceIntent);
        } else {
            startService(mForegroundServiceIntent);
        }

    }

    /**
     * Opens a gallery chooser for images only; the result comes back under REQUEST_IMAGE_PICK.
     */
    private void openImagePicker() {
        Log.i(TAG, " openImagePicker ");

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Selecione uma imagem"), REQUEST_IMAGE_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The branches below are picked by request code, and each one ends by answering the page
        // or reloading it.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ATIVITY_FOTO) {

            // retorno stays "" for any result code other than RESULT_OK or RESULT_CANCELED, and
            // the page then receives an empty string.
            String retorno = "";

            switch (resultCode) {

                case Activity.RESULT_OK:
                    if (data != null) {
                        retorno = preparaJson(data);
                    } else {
                        // With no result data a toast is shown, and the page still gets
                        // finalizouEnvio with an empty string.
                        alertaMensagem("Desculpa ocorreu um erro, tente novamente.", true);
                    }

                    Log.i(TAG, " RESULT_OK ");
                    Log.i(TAG, " retorno == " + retorno);
                    break;
                case Activity.RESULT_CANCELED:

                    if (data != null) {
                        retorno = preparaJson(data);
                    } else {
                        alertaMensagem("Desculpa ocorreu um erro, tente novamente.", true);
                    }
                    Log.i(TAG, " RESULT_CANCELED ");
                    Log.i(TAG, " retorno == " + retorno);
                    break;
            }

            // JSONObject.quote turns the JSON text into a quoted, escaped JS string literal, so
            // the page receives a string to parse, such as finalizouEnvio("{\"codigo\":400}").
            jsHandler.javaFnCall("javascript:window.finalizouEnvio(" + JSONObject.quote(retorno) + ")");

        } else if (requestCode == PERMISSAO_ACTIVITY_ALERTDIALOG) {
            // Reached on return from the settings screens. Notifications are checked again, and
            // the page is reloaded so it sees any changed permissions.
            Log.i(TAG, " PERMISSAO_ACTIVITY_ALERTDIALOG ");
            Util util = new Util(MainActivity.this);
            if( !  util.areNotificationsEnabled() ){
                dialogoPermissaoApp("As notificações estão desativadas, por favor, ative-as novamente para prosseguir.");
            }
            browser.loadUrl( getUrl() );

        } else if (requestCode == REQUEST_CODE_ATIVITY_PERMISSION) {
            Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION -->");

            switch (resultCode) {

                case Activity.RESULT_OK:
                    Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - RESULT_OK ");

                    if (data != null) {
                        boolean statusOnline = data.getBooleanExtra("statusOnline", false);
                        String idProf = data.getStringExtra("idProf");
                        String token = data.getStringExtra("token");
                        String endPoint = data.getStringExtra("endpoint");
                        int qtdServico = data.getIntExtra("qtdServico", 0);
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - statusOnline  " + statusOnline);
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - idProf  " + idProf);
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - token  " + (token != null ? "***" : null));
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - endpoint  " + endPoint);
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - qtdServico  " + qtdServico);

                        // Going online needs background location;
                        // checkPermissionBackgroundLocation is asked again because the user may
                        // have changed it inside PermissaoActivity.
                        if(  statusOnline && checkPermission.checkPermissionBackgroundLocation() ){

                            // The service starts only when the courier has at least one service,
                            // so going online with qtdServico 0 only reloads the page.
                            if(qtdServico > 0 ){
                                startService( idProf, token ,  endPoint);
                            }

                            browser.loadUrl( getUrl() );

                        }else if(statusOnline && !checkPermission.checkPermissionBackgroundLocation() ){
                            // Reached when the user asked to go online but background location is
                            // still missing; the dialog's OK opens the app settings.
                            dialogoPermissaoApp("Para ficar ONLINE é necessário ativar a permissão de localização em segundo plano." +
                                    "Como você bloqueou, para ativar é necessário acessar as configurações desse aplicativo.");
                        }else{

                            browser.loadUrl( getUrl() );
                        }
                    } else {
                        Log.i(TAG, " REQUEST_CODE_ATIVITY_PERMISSION - data NULL  ");

                        browser.loadUrl( getUrl() );
                    }


                    break;
                default:


                    // Any non-OK result from PermissaoActivity, including a cancel, just reloads
                    // the page.
                    browser.loadUrl( getUrl() );
                    break;
            }

        } else if (requestCode == REQUEST_CODE_ATIVITY_UPDATE_APP) {
        } else if (requestCode == INPUT_FILE_REQUEST_CODE) {
            // With RESULT_OK and no data the photo came from the camera and is read from photoURI;
            // otherwise the gallery URI comes from data. Any other result passes null, which the
            // WebView treats as a cancelled choice. The callback is then cleared so the next
            // chooser starts fresh.
            Uri[] results = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    Log.i(TAG, "data == null");
                    results = new Uri[]{photoURI}; //Uses Absolute Local File Path
                } else {
                    Log.i(TAG, "data != null");
                    String mediaPath = data.getDataString();
                    if (mediaPath != null) {
                        results = new Uri[]{Uri.parse(mediaPath)}; //Uses Content Provider Path
                    }
                }
            }
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else if (requestCode == REQUEST_IMAGE_PICK) {

            if (resultCode != RESULT_OK) {
                // Tells the page the pick was cancelled through its cancelProtocol function, then
                // shows a toast.
                browser.evaluateJavascript("cancelProtocol()", null);
                Toast.makeText(getApplicationContext(), "Captura de imagem cancelada pelo usuário.", Toast.LENGTH_SHORT).show();

            } else {
                Uri imageUri = data.getData();
                Util util = new Util(getApplicationContext());
                String imagemBase64 = util.convertImageToBase64(imageUri);
                if (imagemBase64 != null) {
                    // The image is sent as a data URL with a png MIME type. The backticks make it
                    // a JS template literal, so the base64 text needs no quote escaping.
                    final String base64 = "data:image/png;base64," + imagemBase64;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            browser.evaluateJavascript("setImage(`" + base64 + "`)", null);
                        }
                    });
                } else {
                    browser.evaluateJavascript("cancelProtocol()", null);
                    Toast.makeText(getApplicationContext(), "Desculpa! ocorreu tente novamente.", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Shows the message as a short toast only when verificaExibiraMsg is true; otherwise it does
     * nothing.
     */
    private void alertaMensagem(String mensagem, boolean verificaExibiraMsg) {
        if (verificaExibiraMsg) {
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * Builds the JSON handed to finalizouEnvio. An empty jsonRetorno gives an error-shaped object
     * with codigo 400 and the request fields; otherwise jsonRetorno is parsed and the request
     * fields are added to it. A JSONException returns what was built so far, for example "{}" when
     * jsonRetorno cannot be parsed.
     */
    private String preparaJson(Intent data) {
        JSONObject jsonObjectMsg = new JSONObject();

        try {
            String jsonRetorno = data.getExtras().getString("jsonRetorno");
            if (jsonRetorno.equals("")) {
                Boolean resultado = data.getExtras().getBoolean("resultado");
                jsonObjectMsg.put("resultado", resultado);
                jsonObjectMsg.put("mensagem", data.getExtras().getString("mensagem"));
                jsonObjectMsg.put("codigo", 400);
                jsonObjectMsg.put("aux", "");
                jsonObjectMsg.put("dados", "");
                jsonObjectMsg.put("tipoErro", data.getExtras().getString("tipoErro"));
                jsonObjectMsg.put("documentoCamera", data.getExtras().getString("documentoCamera"));
                // getInt gives 0 for a missing extra, and put with a null string removes the key,
                // so absent string extras are left out of the JSON.
                jsonObjectMsg.put("idServico", data.getExtras().getInt("idServico"));
                jsonObjectMsg.put("idEndereco", data.getExtras().getInt("idEndereco"));
                jsonObjectMsg.put("idProfissional", data.getExtras().getInt("idProfissional"));
                jsonObjectMsg.put("endpoint", data.getExtras().getString("endpoint"));
                jsonObjectMsg.put("tipo", data.getExtras().getString("tipo"));
                jsonObjectMsg.put("tipoDoc", data.getExtras().getString("tipoDoc"));


            } else {

                JSONObject jsonObject = new JSONObject(jsonRetorno);
                // The request fields overwrite any keys of the same name that jsonRetorno already
                // had.
                jsonObject.put("endpoint", data.getExtras().getString("endpoint"));
                jsonObject.put("tipoErro", data.getExtras().getString("tipoErro"));
                jsonObject.put("documentoCamera", data.getExtras().getString("documentoCamera"));
                jsonObject.put("idServico", data.getExtras().getInt("idServico"));
                jsonObject.put("idEndereco", data.getExtras().getInt("idEndereco"));
                jsonObject.put("idProfissional", data.getExtras().getInt("idProfissional"));
                jsonObject.put("tipo", data.getExtras().getString("tipo"));
                jsonObject.put("tipoDoc", data.getExtras().getString("tipoDoc"));
                jsonObjectMsg = jsonObject;
            }
        } catch (JSONException e) {

        }

        return jsonObjectMsg.toString();
    }

    /**
     * Permission sets per Android version: TIRAMISU for Android 13 and later, Q for Android 10 to
     * 12, and permissions for older versions, which is the only one that already includes fine
     * location.
     */
    private String permissionsTIRAMISU[] = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_MEDIA_IMAGES};


    private String permissionsQ[] = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    private String permissions[] = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    private String permissionsBasic[] = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};


    /**
     * Request code shared by the permission batch in checkPermissions and the CALL_PHONE request
     * in openPhone.
     */
    private static final int MULTIPLE_PERMISSIONS = 10;
    public static final int INPUT_FILE_REQUEST_CODE = 1788;
    public static final int INPUT_FILE_REQUEST_CODE_CHOOSER = 1756;
    /**
     * Pending file-chooser callback from onShowFileChooser; onActivityResult answers it exactly
     * once and then clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Target URI for a camera photo; it is read back when the camera result arrives with no data.
     */
    private Uri photoURI;
    private String imageFilePath;

    /**
     * Requests, under MULTIPLE_PERMISSIONS, only the permissions of the version's set that are not
     * yet granted. It does not wait for the answer and always returns true; with nothing missing
     * it makes no request at all.
     */
    private boolean checkPermissions() {
        int result;
        List<String> listPermissionsNeeded = new ArrayList<>();
        String[] permissionsS = permissions;

        boolean permissionsLocationAvailable = new CheckPermission(getApplicationContext()).checkPermissionLocation();

        if (!permissionsLocationAvailable) {
            // Without fine location, the Android 10 and 13 sets are replaced by copies that start
            // with ACCESS_FINE_LOCATION. The fields are overwritten, so later calls keep location
            // in them.
            permissionsTIRAMISU = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};

            permissionsQ = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionsS = permissionsTIRAMISU;
            Log.i(TAG, "Android 13 ");
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionsS = permissionsQ;
            Log.i(TAG, "Android 10 ");
        }


        for (String p : permissionsS) {
            result = ContextCompat.checkSelfPermission(this, p);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(p);
                Log.i(TAG, "checkPermissions " + p);

            }
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), MULTIPLE_PERMISSIONS);
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // For MULTIPLE_PERMISSIONS the results are only logged. For code 156 the notification
        // check and the permission batch run again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.i(TAG, "onRequestPermissionsResult  ");

        switch (requestCode) {

            case MULTIPLE_PERMISSIONS:
                int i = 0;
                for (String p : permissions) {
                    // The platform returns permissions and grantResults in the same order, so the
                    // index i pairs each name with its result.
                    int grantResult = grantResults[i];
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        Log.i(TAG, "Permission  " + p);
                        Pattern pattern = Pattern.compile(Manifest.permission.ACCESS_FINE_LOCATION, Pattern.CASE_INSENSITIVE);

                        Matcher matcher = pattern.matcher(p);
                        matcher.find();
                    } else if (grantResult == PackageManager.PERMISSION_GRANTED) {


                    } else {
                        Log.i(TAG, "Nunca pergunte ");
                    }
                    i++;
                }
                break;


            // Also receives the requests made with PERMISSAO_ACTIVITY in
            // checkPermissionsBackgroundLocation, because both constants are 156.
            case PERMISSAO_ACTIVITY_ALERTDIALOG:
                Log.i(TAG, "PERMISSAO_ACTIVITY ");

                Util util = new Util(MainActivity.this);

                if( !  util.areNotificationsEnabled() ){

                    dialogoPermissaoApp("As notificações estão desativadas, por favor, ative-as novamente para prosseguir.");
                }

                // After the location answer, the rest of the permission batch is requested.
                checkPermissions();

                break;

        }

    }
    private void dialogoPermissaoLocalizacao(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private String permissionLocation[] = {
            Manifest.permission.ACCESS_FINE_LOCATION};

    private String permissionsBackgroundLocation[] = {
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    /**
     * Two stages: if fine location is missing, a dialog explains it and OK requests it. Only once
     * it is granted is background location checked and, if needed, requested the same way. When
     * both are granted, notifications are checked. Always returns true.
     */
    private boolean checkPermissionsBackgroundLocation() {

        List<String> listPermissionsNeeded = new ArrayList<>();


        for (String permission : permissionLocation) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
                Log.i(TAG, "checkPermissions " + permission);

            }
        }
        if (!listPermissionsNeeded.isEmpty()) {

            String titulo = getString(R.string.titulo_localizacao);
            String descricao = getString(R.string.descricao_3);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(titulo).setMessage(descricao).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // listPermissionsNeeded is captured by the click handler; it is not changed
                    // after the dialog is shown, so the request uses exactly the missing names.
                    ActivityCompat.requestPermissions(MainActivity.this, listPermissionsNeeded
                            .toArray(new String[listPermissionsNeeded.size()]), PERMISSAO_ACTIVITY);

                }
            });
            AlertDialog alert = builder.create();

            alert.show();

        } else {
            // Reached only when fine location is already granted, so the list here can hold only
            // the background permission.
            for (String permission : permissionsBackgroundLocation) {
                int result = ContextCompat.checkSelfPermission(this, permission);
                if (result != PackageManager.PERMISSION_GRANTED) {
                    listPermissionsNeeded.add(permission);
                    Log.i(TAG, "checkPermissions " + permission);

                }
            }
            if (!listPermissionsNeeded.isEmpty()) {

                String titulo = getString(R.string.titulo_localizacao);
                String descricao = getString(R.string.descricao_3);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(titulo).setMessage(descricao).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        ActivityCompat.requestPermissions(MainActivity.this, listPermissionsNeeded
                                .toArray(new String[listPermissionsNeeded.size()]), PERMISSAO_ACTIVITY);

                    }
                });
                AlertDialog alert = builder.create();

                alert.show();

            }else{

                // Both location permissions are granted; the only thing left to check is whether
                // notifications are enabled.
                Util util = new Util(MainActivity.this);

                if( ! util.areNotificationsEnabled() ){
                    dialogoPermissaoApp("As notificações estão desativadas, por favor, ative-as novamente para prosseguir.");
                }

            }


        }

        return true;
    }




    private boolean isConexaoInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected());
    }

    /**
     * Tracks each page load against a timeout. onPageStarted shows the progress views and arms a
     * timer; onPageFinished marks the page loaded. If the timer fires first, the WebView is
     * blanked and a dialog restarts the activity. Main-frame errors from the app's host show a
     * snackbar whose OK closes the activity.
     */
    private class MyBrowser extends WebViewClient {


        /**
         * The timeout is in seconds.
         */
        private int timeout;
        private Handler timeoutHandler;
        /**
         * Reset on every page start and set in onPageFinished; the timeout runnable checks it.
         */
        private boolean pageLoaded = false;

        public MyBrowser(int timeout) {
            this.timeout = timeout;
            this.timeoutHandler = new Handler();
        }

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "Metodo onPageStarted - MyBrowser inicializado");
            Log.i(TAG, "Metodo onPageStarted - " + url);

            viewProgress.setVisibility(View.VISIBLE);
            iconeCliente.setVisibility(View.VISIBLE);

            // Reset before the timer is armed so that the new load, not a previous one, decides
            // the outcome.
            pageLoaded = false;

            Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    // onPageFinished does not cancel the timer, so it still fires and does nothing
                    // when the page has loaded.
                    if (!pageLoaded) {
                        Log.i(TAG, "Timout " + timeout + " ");

                        final String mensagem = "Não foi possível se conectar, favor verifique sua rede!";
                        // Blanking stops the slow load; the dialog's OK then starts a new
                        // MainActivity and finishes this one.
                        view.loadUrl("about:blank");
                        viewProgress.setVisibility(View.INVISIBLE);
                        iconeCliente.setVisibility(View.INVISIBLE);
                        dialogoErroTimout(mensagem);
                    }
                }
            };
            //Inicia Timout, dropping the timer of an earlier load
            this.timeoutHandler.removeCallbacksAndMessages(null);
            // The delay is in milliseconds, so a timeout of 60 posts the check 60000 ms after the
            // page starts.
            this.timeoutHandler.postDelayed(timeoutRunnable, timeout * 1000);
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.i(TAG, "Metodo onPageFinished");
            Log.i(TAG, "Metodo onPageFinished - " + url);
            pageLoaded = true;
            viewProgress.setVisibility(View.INVISIBLE);
            iconeCliente.setVisibility(View.INVISIBLE);

        }

        /**
         * Logs every resource error but reacts only to main-frame failures from the app's own
         * host; errors from other hosts or sub-resources are ignored.
         */
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError err) {

            Log.i(TAG, "Error => " + err.getErrorCode() + " " + err.getDescription().toString() + " " + request.getUrl().toString());

            String host = request.getUrl().getHost();

            Log.i(TAG, "HOST => " + host);

            try {
                URL siteMap = new URL(UrlCliente.url);
                String hostApp = siteMap.getHost();
                Log.i(TAG, "HOSTCLIENTE => " + hostApp);
                // The app host is used as a case-insensitive regular expression searched within
                // the request host, so any host containing it, such as a subdomain, counts as the
                // app's.
                Pattern pattern = Pattern.compile(hostApp, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher( host );

                // Only main-frame failures take over the screen; a failed image or script from the
                // same host does not.
                if (request.isForMainFrame() && matcher.find()) {
                    view.loadUrl("about:blank");
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), "Desculpe houve algum erro, favor tentar novamente.", Snackbar.LENGTH_INDEFINITE);


                    snackbar.setAction("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK closes the activity instead of retrying.
                            finish();
                        }
                    });

                    snackbar.show();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Methods the page calls as window.AndroidInterface.*. The WebView runs them on its own
     * background thread, so UI work such as loading a URL is posted to the WebView. Most of them
     * read or write shared preferences through Util or forward to checkPermission.
     */
    public class WebAppInterface {
        /**
         * Used only by showAndroidVersion to show a toast.
         */
        Context mContext;

        /** Instantiate the interface and set the context. */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void openPhone(String numberPhone){
            // Without CALL_PHONE the method only requests it and places no call, so the page has
            // to call openPhone again once the permission is granted.
            if (ContextCompat.checkSelfPermission( MainActivity.this,
                    Manifest.permission.CALL_PHONE ) !=
                    PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions( MainActivity.this,
                        new String[]{Manifest.permission.CALL_PHONE },
                        MULTIPLE_PERMISSIONS);
            }else {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL dials straight away, with no confirmation screen, for example
                // tel:11999999999.
                callIntent.setData(Uri.parse("tel:" + numberPhone));
                startActivity(callIntent);
            }
        }

        @JavascriptInterface
        public void reloadPage(){
            // Posted to the WebView because loadUrl must not run on the bridge thread; getUrl also
            // consumes any pending navegar route.
            browser.post(new Runnable() {
                @Override
                public void run() {
                    browser.loadUrl( getUrl() );
                }
            });
        }

        @JavascriptInterface
        public void saveToken(String token){
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("token",token);
        }

        @JavascriptInterface
        public String recoverToken(){
            Util util = new Util(getApplicationContext());
            return util.getSharedPreferences("token");
        }

        @JavascriptInterface
        public void saveEmail(String email){
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("email",email);
        }

        @JavascriptInterface
        public String recoverEmail(){
            Util util = new Util(getApplicationContext());
            return util.getSharedPreferences("email");
        }

        @JavascriptInterface
        public void savePassword(String senha){
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("password",senha);
        }

        @JavascriptInterface
        public String recoverPassword(){
            Util util = new Util(getApplicationContext());
            return util.getSharedPreferences("password");
        }

        @JavascriptInterface
        public void saveUrlBase(String urlBase){
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("urlBase",urlBase);
        }

        /**
         * Stores the socket URL, then stops and starts LocationSocketService so it runs again
         * after the new value is stored. On Android 8 and later it is started as a foreground
         * service.
         */
        @JavascriptInterface
        public void saveUrlSocketIO(String urlSocketIO){
            Util util = new Util(getApplicationContext());
            util.setSharedPreferences("urlSocketIO",urlSocketIO);

            stopService(new Intent(getApplicationContext(),
                    LocationSocketService.class));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(getApplicationContext(),
                        LocationSocketService.class));
            } else {
                startService(new Intent(getApplicationContext(),
                        LocationSocketService.class));
            }

        }

        @JavascriptInterface
        public String getUrlSocketIO(){
            Util util = new Util(getApplicationContext());
            return util.getSharedPreferences("urlSocketIO");
        }

        /**
         * Returns the Firebase token that validarTokenFirebase stored, or whatever Util returns
         * when none has been saved yet.
         */
        @JavascriptInterface
        public String recoverIdFirebase(){
            Util util = new Util(getApplicationContext());
            return util.getSharedPreferences("idFirebase");
        }

        @JavascriptInterface
        public String recoverImei(){
            Util util = new Util(getApplicationContext());
            return util.getImei();
        }

        @JavascriptInterface
        public String recoverVersion(){
            // Returns the values fixed in ConfiguracaoCliente and UrlCliente, not anything read
            // from the device.
            return ConfiguracaoCliente.versaoApp;
        }

        @JavascriptInterface
        public String recoverdomain(){
            return UrlCliente.host;
        }


        @JavascriptInterface
        public void showAndroidVersion(String idPedido) {
            Toast.makeText(mContext, idPedido, Toast.LENGTH_SHORT).show();
        }
        @JavascriptInterface
        public boolean checkConnectionAvailable() {
            return checkPermission.checkConnectionAvailable();
        }

        /**
         * Cancels notification id after DELAY_IN_MILLIS (10 s) on the main-thread handler. Calls
         * for several ids each post their own runnable, so all of them are cancelled.
         */
        @JavascriptInterface
        public void removeNotification(final int id) {

            removeNotificationRunnable = new Runnable() {
                @Override
                public void run() {
                    // The null check guards the runnable, which runs 10 s after the call.
                    if( notificationFactory != null ){
                        notificationFactory.cancel(id);
                    }
                }
            };

            // set delay 10seg
            handler.postDelayed(removeNotificationRunnable, DELAY_IN_MILLIS);

        }

        @JavascriptInterface
        public boolean checkCamera() {
            return checkPermission.checkCamera();
        }


        @JavascriptInterface
        public boolean checkLocationAvailable() {
            return checkPermission.checkPermissionLocation();
        }

        @JavascriptInterface
        public boolean checkNotificationAvailable() {
            return checkPermission.checkNotification();
        }

        @JavascriptInterface
        public boolean checkBackgroundLocationAvailable() {
            return checkPermission.checkPermissionBackgroundLocation();
        }

        @JavascriptInterface
        public boolean checkBackgroundRestricted( ) {
            return checkPermission.checkBackgroundRestricted();
        }


        @JavascriptInterface
        public boolean checkBackgroundDataRestricted( ) {
            return checkPermission.checkBackgroundDataRestricted();
        }

        @JavascriptInterface
        public boolean checkLocationEnabled() {
            return checkPermission.checkLocationEnabled();
        }

        @JavascriptInterface
        public boolean checkStorage( ) {
            return checkPermission.checkStorage();
        }

        @JavascriptInterface
        public boolean checkNotification() {
            return checkPermission.checkNotification();
        }


        @JavascriptInterface
        public boolean checkBatteryOptimization() {
            return checkPermission.checkBatteryOptimization();
        }


        /**
         * Forwards the page's request to go online or offline to PermissaoActivity;
         * onActivityResult reads the same keys back under REQUEST_CODE_ATIVITY_PERMISSION.
         */
        @JavascriptInterface
        public void showPemissaoActivityBackgroundLocalizacao(String idProfissional, String token, String endPoint, boolean statusOnline, int qtdServico ) {

            Log.i(TAG, "statusOnline == "+statusOnline);
            Log.i(TAG, "idProf == "+idProfissional);
            Log.i(TAG, "token == "+(token != null ? "***" : null));
            Log.i(TAG, "endpoint == "+endPoint);
            Log.i(TAG, "qtdServico == "+qtdServico);
            Intent intent = new Intent(MainActivity.this, PermissaoActivity.class);
            intent.putExtra("statusOnline", statusOnline);
            intent.putExtra("idProf",idProfissional);
            intent.putExtra("token", token);
            intent.putExtra("endpoint", endPoint);
            intent.putExtra("qtdServico", qtdServico);
            startActivityForResult(intent, REQUEST_CODE_ATIVITY_PERMISSION);
        }

        /**
         * All the showPermissao* methods share dialogoPermissaoApp: the page's message plus OK,
         * which opens this app's settings and reloads the page on return.
         */
        @JavascriptInterface
        public void showPermissaoNotification(String mensagem){
            dialogoPermissaoApp(mensagem);
        }


        @JavascriptInterface
        public void showPermissionBatteryOptimization(String mensagem){
            dialogoPermissaoApp(mensagem);
        }

        @JavascriptInterface
        public void showSettingApp(){
            // Opens this app's details screen under code 156; on return, onActivityResult checks
            // notifications again and reloads the page.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, PERMISSAO_ACTIVITY_ALERTDIALOG);
        }

        @JavascriptInterface
        public void showHabilitarLocalizacao(String mensagem){
            // Opens the location source settings, and the page reloads on return.
            dialogoHabilitarGps(mensagem);
        }

        @JavascriptInterface
        public void showPermissaoLocalizacao(String mensagem){
            dialogoPermissaoApp(mensagem);
        }


        @JavascriptInterface
        public void showPermissaoCamera(String mensagem){
            dialogoPermissaoApp(mensagem);
        }

        @JavascriptInterface
        public void showPermissaoArmazenamento(String mensagem){
            dialogoPermissaoApp(mensagem);
        }


        /**
         * Opens a capture screen by tipo: "FP" and "P" open FotoProtocolo, "A" opens nothing and
         * returns, and any other value opens QRCodeActivity. The extras sent here are the ones
         * preparaJson later reads from the result under REQUEST_CODE_ATIVITY_FOTO.
         */
        @JavascriptInterface
        public void ativaCamera(String documentoCamera, int idProf , int idServico , int idEndereco, String tipo, String tipoDoc, String endPoint, String token) {
            Intent intent = null;


            if (tipo.equals("FP")) {
                Log.i(TAG, "Foto profissional ");
                intent = new Intent(MainActivity.this, FotoProtocolo.class);

            } else if (tipo.equals("P")) {
                Log.i(TAG, "Foto protocolo ");
                intent = new Intent(MainActivity.this, FotoProtocolo.class);
            }else if (tipo.equals("A")) {

            } else {
                intent = new Intent(MainActivity.this, QRCodeActivity.class);
            }

            if (intent == null) {
                return;
            }

            intent.putExtra("documentoCamera", documentoCamera);
            intent.putExtra("idProfissional", idProf);
            intent.putExtra("idServico", idServico);
            intent.putExtra("idEndereco", idEndereco);
            intent.putExtra("tipo", tipo);
            intent.putExtra("tipoDoc", tipoDoc);
            intent.putExtra("endpoint", endPoint);
            intent.putExtra("token", token);
            startActivityForResult(intent, REQUEST_CODE_ATIVITY_FOTO);
        }

        @JavascriptInterface
        public void abrirMaps(String endereco) {


            // Builds a geo search URI that any map app can handle. Uri.encode escapes the address,
            // so "Rua A, 10" becomes "geo:0,0?q=Rua%20A%2C%2010".
            String uriName = "geo:0,0?q=" + Uri.encode(endereco);
            Log.i(TAG, "uri " + uriName + "  ");
            Uri gmmIntentUri = Uri.parse(uriName);

            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);


            // The chooser lets the user pick the map app each time; its title is empty.
            startActivity(Intent.createChooser(mapIntent, ""));


        }

        @JavascriptInterface
        public void startBackgroundLocation(String idProf, String token, String endPoint ) {
            Log.i(TAG, "startBackgroundLocation ");
            startService(idProf, token , endPoint );
        }


        @JavascriptInterface
        public void showTermoApp(String idMotoboy) {
            mensagemExibirTermoApp(idMotoboy);
        }

        /**
         * The fakeGPS preference holds "S" after setGPSFake and "" after removeGPSFake; isGPSFake
         * returns the stored string as it is.
         */
        @JavascriptInterface
        public String isGPSFake() {
            Util util = new Util(MainActivity.this.getApplicationContext());

            return util.getSharedPreferences("fakeGPS");
        }

        @JavascriptInterface
        public void setGPSFake() {
            Util util = new Util(MainActivity.this.getApplicationContext());
            util.setSharedPreferences("fakeGPS", "S");
        }

        @JavascriptInterface
        public void removeGPSFake() {
            Util util = new Util(MainActivity.this.getApplicationContext());
            util.setSharedPreferences("fakeGPS", "");
        }


        /**
         * Stops LocationSocketService through the intent that startService kept, or through a new
         * intent for the same class when none was kept.
         */
        @JavascriptInterface
        public void stopBackgroundLocation() {
            Log.i(TAG, "stopBackgroundLocation ");
            if (mForegroundServiceIntent == null) {
                mForegroundServiceIntent = new Intent(getApplicationContext(), LocationSocketService.class);
            }
            stopService(mForegroundServiceIntent);
        }

        /**
         * Reports whether the last GPS fix came from a mock provider. With no fix received yet it
         * returns false.
         */
        @JavascriptInterface
        public boolean isFakeGPS() {

            if (location != null) {

                if (location.isFromMockProvider()) {
                    Log.i(TAG, "A localização é proveniente de um provedor falso");
                    return true;
                } else {
                    Log.i(TAG, "A localização é proveniente de um provedor true");
                    return false;
                }

            } else {
                Log.i(TAG, "location null");
                return false;
            }

        }

        @JavascriptInterface
        public boolean isAccessibilityActive() {
            Util util = new Util(getBaseContext());

            return util.isAccessibilitySettingsOn();
        }

        @JavascriptInterface
        public int versaoSdkAndroid( ) {
            // Returns the API level, for example 33 on Android 13.
            return Build.VERSION.SDK_INT;
        }

        /**
         * Returns {"marca": manufacturer, "modelo": model} as JSON text.
         */
        @JavascriptInterface
        public String retornaMarcaModelo( ) {
            JSONObject jsonObjectMsg = new JSONObject();

            try {
                jsonObjectMsg.put("marca", Build.MANUFACTURER);
                jsonObjectMsg.put("modelo", Build.MODEL);
            } catch (JSONException e) {

            }

            return jsonObjectMsg.toString();
        }

        /**
         * Returns the last known position as {"latitude":..,"longitude":..}. With no GPS fix it
         * falls back to util.getLastLocation and caches that in location; with neither, both
         * values are 0. Any exception while building the JSON returns whatever was added so far.
         */
        @JavascriptInterface
        public String getLocation() {
            JSONObject jsonObject = new JSONObject();

            if( location == null ){
                Log.i(TAG, "location == null ");
                Util util = new Util(getApplicationContext());
                location = util.getLastLocation();

            }

            try {
                if (location != null) {
                    Log.i(TAG, "location != null ");
                    jsonObject.put("latitude", location.getLatitude());
                    jsonObject.put("longitude", location.getLongitude());
                } else {
                    jsonObject.put("latitude", 0.00);
                    jsonObject.put("longitude", 0.00);
                }
            } catch (Exception e) {

            }

            return jsonObject.toString();

        }

        @JavascriptInterface
        public void redirectLink(String link){
            // Opens the link in whatever app handles ACTION_VIEW for it, such as a browser for
            // http links.
            Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(link));
            startActivity(i);

        }

        @JavascriptInterface
        public void clearCacheStorage( ){
            // Delegates to StorageUtils.clearApplicationData.
            StorageUtils storageUtils = new StorageUtils( getApplicationContext() );
            storageUtils.clearApplicationData();
        }

        @JavascriptInterface
        public void openGallery(){
            // The chosen image comes back to the page through setImage, or through cancelProtocol
            // on cancel.
            openImagePicker();
        }





    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(listener);
        }
    }



    /**
     * Timeout dialog that cannot be dismissed. OK starts a new MainActivity, which reloads
     * everything from onCreate, and finishes this one.
     */
    private void dialogoErroTimout(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        startActivity(intent);
                        finish();

                    }
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Exit confirmation: Sair finishes the activity, and Cancelar closes the dialog with nothing
     * else done.
     */
    private void dialogoFecharApp(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "Sair",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        builder.setNegativeButton(
                "Cancelar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                    }
                });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Opens the location source settings under code 156, so returning from them reloads the page.
     */
    private void dialogoHabilitarGps(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivityForResult(intent, PERMISSAO_ACTIVITY_ALERTDIALOG);
                    }
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Explains the terms and then opens TermoAppActivity with idMotoboy; the dialog cannot be
     * dismissed without OK, and no result is expected back.
     */
    private void mensagemExibirTermoApp(String idMotoboy) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle( "Termos e condições" )
                .setMessage("Para utilizar o aplicativo, você precisa ler e concordar com os termos e condições de uso. ")
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent( MainActivity.this, TermoAppActivity.class);
                        intent.putExtra("idMotoboy",idMotoboy);
                        startActivity(intent);
                    }
                });
        AlertDialog alertDialog = dlg.create();
        alertDialog.show();
    }

    /**
     * On the home path ("/app/home" or "/") back asks whether to exit; anywhere else the WebView
     * steps back in its history. Before setupApp has run, back does nothing.
     */
    @Override
    public void onBackPressed() {
         if( browser != null ) {
             String uri = getUri( browser.getUrl() );

             Log.i(TAG, "Pressionou botão voltar no celular - URI " + uri );

             if( uri.equals( "/app/home" ) || uri.equals( "/" )) {
                 Log.i(TAG, "TELA PRINCIPAL HOME" );
                 dialogoFecharApp("Deseja realmente sair ?");
             }else{
                 browser.goBack();
             }
         }
    }

    private String getUri(String link) {
        try {
            URL url = new URL(link);
            return url.getPath();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Dialog that cannot be dismissed; OK opens this app's settings under code 156, and returning
     * from them checks notifications again and reloads the page.
     */
    private void dialogoPermissaoApp(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, PERMISSAO_ACTIVITY_ALERTDIALOG);
                    }
                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * Desativar opens this app's settings without expecting a result, and Fechar only closes the
     * dialog.
     */
    private void dialogoPermissaoAppFecha(String mensagem) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(R.string.app_name);
        builder.setMessage(mensagem);
        builder.setCancelable(false);


        builder.setPositiveButton(
                "Desativar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });

        builder.setNegativeButton(
                "Fechar",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    /**
     * These provider and status callbacks are left empty; only onLocationChanged does any work.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reads the stored idFirebase and fetches a new FCM token only when it is "". On success with
     * a token, the token is saved under idFirebase; failures are logged and leave the preference
     * empty, so the next onCreate tries again.
     */
    private void validarTokenFirebase() {
        Util util = new Util(getApplicationContext());
        String idFirebase = util.getSharedPreferences("idFirebase");

        if (idFirebase.equals("")) {
            Log.v(TAG, "validarTokenFirebase = ");
            try {
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.v(TAG, "Fetching FCM registration token failed", task.getException());

                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.v(TAG, "token New MainActivity  ==  " + token);
                        if (token != null) {
                            Util util = new Util(getApplicationContext());
                            util.setSharedPreferences("idFirebase", token);
                        }
                    }
                });
            } catch (Exception e) {
                Log.v(TAG, "SimpleApplication - Exception ==  " + e.getMessage());
            }

        } else {
            Log.v(TAG, "idFirebase == OK ");
        }
    }

    /**
     * Creates an empty .jpg in the app's external pictures folder, named "IMG_" plus the local
     * yyyyMMdd_HHmmss time and a unique suffix that createTempFile adds. Its path is kept in
     * imageFilePath.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        imageFilePath = image.getAbsolutePath();
        return image;
    }

    private void buscarUrlReact() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                final String dominio = UrlCliente.host;
                final String uri = UrlCliente.uri;

                OkHttpClient client = new OkHttpClient.Builder()
                                            .connectTimeout(10000L, TimeUnit.MILLISECONDS)
                                            .readTimeout(10000L, TimeUnit.MILLISECONDS)
                                            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
                                            .build();

                // The endpoint is https plus UrlCliente.host plus UrlCliente.uri plus
                // "/configUlrReact".
                String urlServidor = "https://" + dominio + uri + "/configUlrReact";
                Log.e(TAG, "UrlConfig:  " + urlServidor);
                Request request = new Request.Builder().url( urlServidor ).get().build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        Log.i(TAG, "onFailure ===>" + e.getMessage());
                    }

                    @Override
                    public void onResponse(@NotNull Call call, @NotNull final Response response) throws IOException {
                        // try-with-resources closes the response body whether or not it is read.
                        try( ResponseBody body = response.body() ) {
                            if (!response.isSuccessful()) {
                                String responseStr = response.body().string();
                            }else{
                                String responseBody = response.body().string();

                                JSONObject jsonObject;
                                Log.i(TAG, "responseBody " + responseBody);
                                try {
                                    jsonObject = new JSONObject( responseBody );
                                    boolean resultado = jsonObject.getBoolean("resultado");
                                    if( resultado ){
                                        JSONObject dadosJson = jsonObject.getJSONObject("dados");
                                        String urlReact = dadosJson.getString("urlReact");
                                        Log.i(TAG, "urlReact " + urlReact);
                                        Util util = new Util(getApplicationContext());
                                        String urlReactBase = util.getSharedPreferences("urlReact");
                                        // Writes only when the value has changed; an empty
                                        // urlReact never replaces the stored one.
                                        if( !urlReact.equals("") && !urlReactBase.equals(urlReact) ){
                                            util.setSharedPreferences("urlReact", urlReact );
                                        }
                                    }

                                }catch (Exception e){
                                        Log.i(TAG, "Exception " + e.getMessage());
                                }

                            }
                        }
                    }
                });
            }
        });

        thread.start();
    }
}
