/*
 * Scans a QR code from the camera preview, posts it with ids from the opening intent to the
 * backend, then finishes with a result. The camera is opened in onResume and released in onPause,
 * while the surface callbacks keep the holder. iniciaPreview starts the preview only once both
 * camera and holder exist, whichever arrives last. onPreviewFrame fills codigo, which btnLimpa
 * clears and btnSalva sends. Every exit goes through redireciona: missing permission, Back, a send
 * failure or a server reply.
 */
package com.syreto;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syreto.databinding.LayoutQrCodeBinding;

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

/**
 * Reads a QR code with the back camera and posts it to the configured endpoint. Takes the same
 * extras as FotoProtocolo and ends with the same result extras and codes.
 */
public class QRCodeActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "APP_MAPP_QRCODE";

    private LayoutQrCodeBinding binding;
    private Camera camera;
    /**
     * Preview size, read once when the camera opens; onPreviewFrame needs it to interpret the
     * frame bytes.
     */
    private Camera.Size tamanho;
    private SurfaceHolder holder;
    /**
     * Last decoded text; null means scanning continues and btnSalva refuses to send.
     */
    private String codigo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = LayoutQrCodeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Checked before any listener is set, so without permission the screen finishes without
        // touching the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            redireciona("Sua câmera esta desativada, favor habilitá novamente.", false, "", "permissao", RESULT_CANCELED);
            return;
        }
        binding.surfaceView.getHolder().addCallback(this);
        binding.btnLimpa.setOnClickListener(v -> {
            codigo = null;
            binding.barcode.setText("");
        });
        binding.btnVolta.setOnClickListener(v -> onBackPressed());
        binding.btnSalva.setOnClickListener(v -> {
            if (codigo == null) {
                Toast.makeText(this, "Faça a leitura de um QR Code.", Toast.LENGTH_SHORT).show();
            } else {
                enviarCodigo();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // isFinishing stops onResume from opening the camera after the permission branch already
        // called finish, and camera == null avoids opening it twice.
        if (!isFinishing() && camera == null) {
            camera = Camera.open();
            tamanho = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            iniciaPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives during release, and
            // release frees the camera for other apps.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void iniciaPreview() {
        // Called from both onResume and surfaceCreated, and the second caller finds both set; e.g.
        // if the surface arrives after onResume, the call from surfaceCreated is the one that
        // starts the preview.
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Log.i(TAG, "setPreviewDisplay " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        iniciaPreview();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder surfaceHolder) {
        holder = null;
    }

    /** Decodes each NV21 frame until a code is found; btn_limpa starts the search again. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // After a hit later frames are ignored, so the shown code stays until btnLimpa clears
        // codigo.
        if (codigo != null) {
            return;
        }
        // The crop window is the whole frame, unmirrored, and only the luma plane is read; e.g. a
        // 640x480 NV21 frame uses its first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, tamanho.width, tamanho.height, 0, 0, tamanho.width, tamanho.height, false);
        try {
            // ReaderException covers not-found, checksum and format errors; each leaves codigo
            // null so the next frame is tried.
            codigo = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            binding.barcode.setText(codigo);
        } catch (ReaderException e) {
            // no code in this frame
        }
    }

    private void enviarCodigo() {
        Intent it = getIntent();
        JSONObject json = new JSONObject();
        try {
            // Absent int extras become 0; idProf comes from the extra idProfissional, and
            // identificador from tipo.
            json.put("idEndereco", it.getIntExtra("idEndereco", 0));
            json.put("idProf", it.getIntExtra("idProfissional", 0));
            json.put("idServico", it.getIntExtra("idServico", 0));
            json.put("identificador", it.getStringExtra("tipo"));
            json.put("codigo", codigo);
        } catch (JSONException e) {
        }
        // Stored urlBase (empty string if never set) plus the endpoint extra; e.g.
        // ".../mobile/v50" and "x" give ".../mobile/v50/x".
        String requestURL = new Util(this).getSharedPreferences("urlBase") + "/" + it.getStringExtra("endpoint");
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(20000, TimeUnit.MILLISECONDS)
                .readTimeout(20000, TimeUnit.MILLISECONDS)
                .writeTimeout(20000, TimeUnit.MILLISECONDS)
                .build();
        // The token extra goes in a Bearer header, and the body is the JSON above as UTF-8.
        Request request = new Request.Builder()
                .url(requestURL)
                .addHeader("Authorization", "Bearer " + it.getStringExtra("token"))
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString()))
                .build();
        // enqueue runs the callbacks on an OkHttp background thread, so redireciona is called from
        // there, not from the main thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "onFailure " + e.getMessage());
                // Any transport failure, including the 20-second timeouts, is reported with
                // tipoErro "timout".
                redireciona("Desculpa! Falha ao enviar o código.", false, "", "timout", RESULT_CANCELED);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body after string() reads all of it.
                try (ResponseBody body = response.body()) {
                    String texto = body.string();
                    Log.i(TAG, "response == " + texto);
                    // isSuccessful means HTTP 2xx. Either way the raw body goes back as
                    // jsonRetorno, and a non-2xx reply gets an empty message and tipoErro.
                    if (response.isSuccessful()) {
                        redireciona("Sucesso! Código enviado.", true, texto, "", RESULT_OK);
                    } else {
                        redireciona("", false, texto, "", RESULT_CANCELED);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Overrides the default so Back always finishes with a cancellation result instead of
        // closing bare.
        redireciona("Leitura cancelada pelo usuário.", false, "", "canceladoUsuario", RESULT_CANCELED);
    }

    /** Ends the screen, echoing the extras it was opened with beside the outcome. */
    private void redireciona(String mensagem, boolean resultado, String jsonRetorno, String tipoErro, int resultCode) {
        // Outcome extras are put after the copied ones, so they replace any same-named extra from
        // the opener; exibirToast is false on every path here.
        Intent resultIntent = new Intent().putExtras(getIntent())
                .putExtra("mensagem", mensagem)
                .putExtra("resultado", resultado)
                .putExtra("jsonRetorno", jsonRetorno)
                .putExtra("exibirToast", false)
                .putExtra("tipoErro", tipoErro);
        setResult(resultCode, resultIntent);
        finish();
    }
}
