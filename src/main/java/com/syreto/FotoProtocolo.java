/*
 * Captures one photo and uploads it as a Base64 data URI inside a JSON POST. If the caller passes
 * documentoCamera "DC", a dialog offers the gallery or the camera; otherwise the camera opens
 * directly. onCreate reads the launching intent's extras, registers both result launchers, then
 * starts the capture. Each launcher callback encodes the image and hands it to
 * uploadFotoProfissionalNew, which ends in redireciona on its OkHttp response or failure. Every
 * exit goes through redireciona, which sets the activity result with a message, an error kind and
 * the caller's own extras echoed back, then finishes.
 */
package com.syreto;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class FotoProtocolo extends AppCompatActivity {

    private static final String TAG = "APP_MAPP_IMG_PROTOCOLO";
    private static final int CAMERA_CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int GALLERY = 110;
    /**
     * Filled from the launching intent by popularDados; sent in the upload body or echoed back to
     * the caller by redireciona.
     */
    private int idProfissional;
    private int idServico;
    private int idEndereco;
    private String tipoDoc;
    private String tipo;
    private String endpoint;

    /**
     * Only the value "DC" shows the camera/gallery dialog; any other value opens the camera
     * directly.
     */
    private String documentoCamera;
    private Util util;
    /**
     * Spinner shown while the upload runs; the response, the failure callback and onDestroy each
     * dismiss it.
     */
    private ProgressDialog progresDialogo;
    private String imageFilePath;
    private String token;

    /**
     * Choice dialog for the "DC" case; onSaveInstanceState checks whether it is still showing.
     */
    private AlertDialog alertDialog;
    /**
     * Registered in onCreate on every creation, before the activity starts, so a result that
     * arrives after recreation reaches the new instance.
     */
    private ActivityResultLauncher<Intent> launcherFoto;
    private ActivityResultLauncher<Intent> launcherGallary;


    /**
     * Created once per instance; redireciona fills its extras and hands it to setResult.
     */
    private Intent resultIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        util = new Util(this);
        resultIntent = new Intent();
        // Must run before the capture starts, because the "DC" test below reads documentoCamera.
        popularDados(getIntent());

        launcherFoto = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.i(TAG, "CAMERA_CAPTURE_IMAGE_REQUEST_CODE - registerForActivityResult ");
                        try {
                            if (result.getResultCode() == RESULT_OK) {

                                Log.d(TAG, "FOTO OK");
                                // The camera result intent is not read; the image is taken from
                                // novaImage.jpg in the app's files directory.
                                File imgFile = new File(getFilesDir(), "novaImage.jpg");
                                Log.d(TAG, "imgFile OK" + imgFile.getAbsolutePath());
                                String image_str = geraBase64Imagem(imgFile);
                                Log.i(TAG, "registerForActivityResult image_str  ");

                                uploadFotoProfissionalNew(image_str);

                            } else if (result.getResultCode() == RESULT_CANCELED) {
                                // A camera cancel is reported with error kind "canceladoUsuario",
                                // unlike the gallery cancel, which reports "Excecao".
                                redireciona("Captura de imagem cancelada pelo usuário.", false, "", false, "canceladoUsuario", RESULT_CANCELED);
                            }
                        } catch (Exception e) {
                            // Any failure while reading or encoding the file ends the activity
                            // with RESULT_CANCELED and error kind "Excecao".
                            Log.i(TAG, "Exception = " + e.getMessage());
                            redireciona("Desculpa! Falha ao capturar imagem.", false, "", false, "Excecao", RESULT_CANCELED);
                        }
                    }
                });


        launcherGallary = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Log.i(TAG, "CAMERA_CAPTURE_IMAGE_REQUEST_CODE - registerForActivityResult(launcherGallary) " + result.getResultCode());
                        try {
                            if (result.getResultCode() == RESULT_OK) {

                                Intent data = result.getData();
                                // Content URI of the picked image, resolved to a filesystem path
                                // by getPath.
                                Uri selectedImageUri = data.getData();
                                MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                                String path = getPath(selectedImageUri);
                                // If getPath returns null, new File(null) throws
                                // NullPointerException, which the catch below turns into a
                                // cancelled result.
                                File imgFile = new File(path);
                                String image_str = geraBase64Imagem(imgFile);
                                Log.i(TAG, "registerForActivityResult image_str  Gallary");
                                uploadFotoProfissionalNew(image_str);

                            } else if (result.getResultCode() == RESULT_CANCELED) {
                                redireciona("Desculpe ocorreu um erro tente novamente.", false, "", false, "Excecao", RESULT_CANCELED);
                            }
                        } catch (Exception e) {
                            Log.i(TAG, "Exception = " + e.getMessage());
                            redireciona("Desculpa! Falha ao capturar imagem.", false, "", false, "Excecao", RESULT_CANCELED);
                        }
                    }
                });


        // Recreated after the camera or gallery was launched: their result comes to the launchers.
        if (savedInstanceState != null && savedInstanceState.getBoolean("lancado")) {
            return;
        }

        if (documentoCamera.equals("DC")) {
            showPictureDialog();
        } else {
            abrirCamera();
        }

    }

    /**
     * Records whether a capture was already started, so recreation does not start another. On the
     * camera path alertDialog stays null, so the flag is true. On the "DC" path, once a choice
     * dismisses the dialog the flag is also true. A rotation while the dialog is still open gives
     * false, and onCreate shows the dialog again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the "DC" dialog still showing means nothing was launched yet.
        outState.putBoolean("lancado", alertDialog == null || !alertDialog.isShowing());
    }

    /**
     * Checks the permission first, then the camera feature, and never asks for the permission
     * itself: a missing one ends with error kind "permissao". EXTRA_OUTPUT makes the camera app
     * write the full image to the given URI instead of returning a thumbnail.
     */
    private void abrirCamera() {
        Log.i(TAG, "entrou no abrir camera");
        if (verificaPermissaoCamera()) {
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                Intent cIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cIntent.putExtra(MediaStore.EXTRA_OUTPUT, new FileContentProvider().getCONTENT_URI());
                Log.i(TAG, "MediaStore.ACTION_IMAGE_CAPTURE" + new FileContentProvider().getCONTENT_URI());
                launcherFoto.launch(cIntent);
            } else {
                redireciona("A Câmara não está disponível", false, "", false, "permissao", RESULT_CANCELED);
            }
        } else {
            redireciona("Sua câmera esta desativada, favor habilitá novamente.", false, "", false, "permissao", RESULT_CANCELED);
        }
    }

    /**
     * The dialog is non-cancelable, so the user must pick an item. Index 0 opens the gallery, 1
     * the camera, and 2 ends with a cancelled result.
     */
    private void showPictureDialog() {
        AlertDialog.Builder pictureDialog = new AlertDialog.Builder(this);
        pictureDialog.setTitle("Selecionar ação");
        pictureDialog.setCancelable(false);
        String[] pictureDialogItems = {"Selecione a foto da galeria",
                "Capturar foto da câmera",
                "Voltar"
        };
        pictureDialog.setItems(pictureDialogItems,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                choosePhotoFromGallary();
                                break;
                            case 1:
                                abrirCamera();
                                break;
                            case 2:
                                redireciona("Captura de imagem cancelada pelo usuário.", false, "", false, "Excecao", RESULT_CANCELED);
                                break;
                        }
                        try {
                            // Dismissing after the choice makes onSaveInstanceState store true, so
                            // recreation does not relaunch the capture.
                            alertDialog.dismiss();
                        } catch (Exception e) {
                            Log.i(TAG, "showPictureDialog  Exception ");
                        }
                    }
                });
        alertDialog = pictureDialog.show();
    }


    /**
     * Opens the system picker over external image storage; if the launch fails, the activity
     * finishes with a cancelled result.
     */
    private void choosePhotoFromGallary() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            launcherGallary.launch(intent);
        } catch (Exception e) {
            redireciona("Desculpa! ocorreu tente novamente.", false, "", false, "Excecao", RESULT_CANCELED);
        }
    }


    private boolean verificaPermissaoCamera() {
        // Below API 23 runtime permissions do not exist, because they are granted at install, so
        // the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }

        } else {
            return true;
        }
    }


    private String geraBase64Imagem(File imgFile) {
        return util.encoderBase64(imgFile);
    }


    /**
     * Reads the DATA column of the first row only. It returns null when the query yields no rows,
     * and the cursor is closed in the finally block either way.
     */
    private String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        try {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(columnIndex);
            }
        } finally {
            cursor.close();
        }
        return path;
    }

    /**
     * Missing int extras default to 0 and missing string extras come back null.
     */
    private void popularDados(Intent it) {
        documentoCamera = it.getStringExtra("documentoCamera");
        idProfissional = it.getIntExtra("idProfissional", 0);
        endpoint = it.getStringExtra("endpoint");
        tipoDoc = it.getStringExtra("tipoDoc");
        tipo = it.getStringExtra("tipo");
        token = it.getStringExtra("token");
        idServico = it.getIntExtra("idServico", 0);
        idEndereco = it.getIntExtra("idEndereco", 0);
    }

    /**
     * Single exit for every outcome. resultado is true and resultcode is RESULT_OK only for a
     * successful upload. The launch extras are copied back so the caller can tell which request
     * the result belongs to. When reached from the OkHttp callbacks, it runs on OkHttp's worker
     * thread, not the main thread.
     */
    private void redireciona(String mensagem, boolean resultado, String jsonRetorno, boolean exibirToast, String tipoErro, int resultcode) {
        resultIntent.putExtra("mensagem", mensagem);
        resultIntent.putExtra("resultado", resultado);
        resultIntent.putExtra("jsonRetorno", jsonRetorno);
        resultIntent.putExtra("exibirToast", exibirToast);
        resultIntent.putExtra("tipoErro", tipoErro);

        resultIntent.putExtra("documentoCamera", documentoCamera);
        resultIntent.putExtra("idProfissional", idProfissional);
        resultIntent.putExtra("idServico", idServico);
        resultIntent.putExtra("idEndereco", idEndereco);
        resultIntent.putExtra("tipo", tipo);
        resultIntent.putExtra("tipoDoc", tipoDoc);
        resultIntent.putExtra("endpoint", endpoint);
        resultIntent.putExtra("token", token);
        setResult(resultcode, resultIntent);
        finish();
    }

    private void uploadFotoProfissionalNew(String image_str) {
        progresDialogo = new ProgressDialog(this);
        progresDialogo.setMessage("Enviando....");
        progresDialogo.setTitle("Aguarde");
        progresDialogo.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progresDialogo.setCancelable(false);
        progresDialogo.show();

        // The request URL is the stored "urlBase" plus "/" plus endpoint; for example, a base of
        // "srv" and endpoint "foto" give "srv/foto".
        String url = new Util(this).getSharedPreferences("urlBase");
        Log.i(TAG, "urlBase =  " + url);
        String requestURL = url + "/" + endpoint;
        Log.i(TAG, "requestURL =  " + requestURL);
        // The data-URI prefix is always image/png, whichever source the image came from.
        String base64 = "data:image/png;base64," + image_str;
        Log.i(TAG, "base64 =  " + base64);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("idEndereco", idEndereco);
            jsonObject.put("idProf", idProfissional);
            jsonObject.put("idServico", idServico);
            // identificador is always "P"; the ids come from the launching intent, with 0 for any
            // that were absent.
            jsonObject.put("identificador", "P");
            jsonObject.put("imagem", base64);
        } catch (JSONException e) {
            redireciona("Desculpa! Falha enviar imagem.", false, "", false, "Excecao", RESULT_CANCELED);
        }

        // A new client is built per upload, with 20-second limits each for connect, read and
        // write.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .build();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Log.i(TAG, "Json ==" + jsonObject.toString());

        Request request = new Request.Builder()
                .url(requestURL)

                .addHeader("Authorization", "Bearer " + token)
                .post(body)
                .build();

        try {
            // enqueue returns at once and runs the call in the background; both callbacks run on
            // an OkHttp thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "onFailure " + e.getMessage());
                    // The spinner is dismissed before finishing, so the window is not left
                    // attached to a finished activity.
                    if (progresDialogo != null) progresDialogo.dismiss();
                    redireciona("Desculpa! Falha enviar imagem.", false, "", false, "timout", RESULT_CANCELED);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    onResponseFoto(response);
                }
            });
        } catch (Exception e) {
            redireciona("Desculpa! Falha enviar imagem.", false, "", false, "timout", RESULT_CANCELED);
        }
    }


    /**
     * try-with-resources closes the body. response.body() returns the same object as responseBody,
     * and string() consumes it, so each branch reads it only once.
     */
    private void onResponseFoto(Response response) throws IOException {
        try (ResponseBody responseBody = response.body()) {
            if (!response.isSuccessful()) {
                String responseText = response.body().string();
                Log.i(TAG, "response ==" + responseText);
                if (progresDialogo != null) progresDialogo.dismiss();
                // On a non-2xx status the server text goes back as jsonRetorno with an empty
                // message and RESULT_CANCELED; for example, a 401 returns whatever body the server
                // sent.
                redireciona("", false, responseText, false, "", RESULT_CANCELED);
            } else {
                final String myResponse = response.body().string();
                Log.i(TAG, "responseBody " + myResponse);
                if (progresDialogo != null) progresDialogo.dismiss();
                redireciona("Sucesso! Em enviar imagem.", true, myResponse, false, "", RESULT_OK);
            }
        }
    }


    @Override
    public void onBackPressed() {
        redireciona("Captura de imagem cancelada pelo usuário.", false, "", false, "Excecao", RESULT_CANCELED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Dismissing both dialogs here keeps them from leaking a window when the activity is
            // destroyed mid-dialog; any exception is swallowed.
            if (progresDialogo != null) progresDialogo.dismiss();
            if (alertDialog != null) alertDialog.dismiss();
        } catch (Exception e) {
        }
    }
}
