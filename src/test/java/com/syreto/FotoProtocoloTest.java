package com.syreto;

import static android.Manifest.permission.CAMERA;
import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.syreto.Apoio.URL_BASE;
import static com.syreto.Apoio.aguarda;
import static com.syreto.Apoio.aguardaLog;
import static com.syreto.Apoio.app;
import static com.syreto.Apoio.bridge;
import static com.syreto.Apoio.concede;
import static com.syreto.Apoio.main;
import static com.syreto.Apoio.util;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FotoProtocoloTest {

    private MainActivity activity;

    /** The page's ativaCamera; returns the intent MainActivity started for its result. */
    private Intent ativaCamera(String documentoCamera, String tipo, String token) {
        util().setSharedPreferences("urlBase", URL_BASE);
        activity = main(new Intent());
        // The 102 and tipo passed here reappear in the backend log as idProf=102 and
        // identificador=P.
        bridge(activity).ativaCamera(documentoCamera, 102, 55, 9, tipo, "entrega", "fotoProtocolo", token);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static ActivityController<FotoProtocolo> controlador(Intent intent) {
        // Granting the camera and its feature keeps FotoProtocolo off its permission path; the
        // last test denies it to take that path.
        concede(CAMERA);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(FotoProtocolo.class, intent);
    }

    private static FotoProtocolo abre(Intent intent) {
        return controlador(intent).setup().get();
    }

    /** The camera app: writes a photo through the Uri it was given, or cancels. */
    private static void camera(FotoProtocolo foto, int resultCode) throws Exception {
        // Asserting the action proves FotoProtocolo went to a camera app.
        Intent captura = shadowOf(foto).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, captura.getAction());
        if (resultCode == RESULT_OK) {
            Uri saida = captura.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app().getContentResolver().openOutputStream(saida)) {
                // Five bytes beginning with the JPEG start-of-image marker; the tests later expect
                // the server to count 5.
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
            }
        }
        // On cancel nothing is written and only the result code is delivered.
        shadowOf(foto).receiveResult(captura, resultCode, new Intent());
    }

    /** Waits for FotoProtocolo to end and hands its result to MainActivity, as Android does. */
    private JSONObject devolve(FotoProtocolo foto, Intent aberta, int esperado) throws Exception {
        // FotoProtocolo finishes after its upload returns on another thread, so this polls instead
        // of checking once.
        aguarda("FotoProtocolo ends", foto::isFinishing);
        assertEquals(esperado, shadowOf(foto).getResultCode());
        // Robolectric doesn't pass results between activities, so the result is forwarded by hand
        // with the intent MainActivity started.
        shadowOf(activity).receiveResult(aberta, shadowOf(foto).getResultCode(), shadowOf(foto).getResultIntent());
        return MainActivityTest.finalizouEnvio(activity);
    }

    private static String tipoErro(FotoProtocolo foto) {
        assertTrue(foto.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(foto).getResultCode());
        // The failure tests compare only the tipoErro extra.
        return shadowOf(foto).getResultIntent().getStringExtra("tipoErro");
    }

    @Test
    public void aCameraPhotoIsUploadedAndThePageGetsTheServersAnswer() throws Exception {
        Intent aberta = ativaCamera("C", "P", "token-bruno-102");
        assertEquals(FotoProtocolo.class.getName(), aberta.getComponent().getClassName());
        FotoProtocolo foto = abre(aberta);
        camera(foto, RESULT_OK);
        JSONObject resposta = devolve(foto, aberta, RESULT_OK);
        assertTrue(resposta.getBoolean("resultado"));
        assertEquals("Imagem recebida.", resposta.getString("mensagem"));
        // 5 matches the five bytes camera() writes.
        assertEquals(5, resposta.getJSONObject("dados").getInt("bytes"));
        aguardaLog("POST /mobile/v50/fotoProtocolo idProf=102 identificador=P imagem=5 bytes");

        // A second call on the same MainActivity, with another tipo and endpoint, must also start
        // FotoProtocolo.
        bridge(activity).ativaCamera("C", 102, 55, 9, "FP", "perfil", "fotoPerfil", "token-bruno-102");
        assertEquals(FotoProtocolo.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aScreenRecreatedWhileTheCameraIsOpenTakesItsPhotoAndADialogShowsAgain() throws Exception {
        Intent aberta = ativaCamera("C", "P", "token-bruno-102");
        // Recreated while the camera app is open, the new instance has to take the pending photo.
        FotoProtocolo recriada = controlador(aberta).setup().recreate().get();
        camera(recriada, RESULT_OK);
        // Null shows the recreated screen didn't launch the camera a second time.
        assertNull(shadowOf(recriada).getNextStartedActivityForResult());
        assertTrue(devolve(recriada, aberta, RESULT_OK).getBoolean("resultado"));

        // With documentoCamera DC, the chooser dialog must show again after recreation.
        controlador(new Intent(aberta).putExtra("documentoCamera", "DC")).setup().recreate();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aRefusedUploadReturnsTheServersBodyAndNoAnswerReturnsTimout() throws Exception {
        Intent aberta = ativaCamera("C", "P", "token-errado");
        FotoProtocolo recusada = abre(aberta);
        camera(recusada, RESULT_OK);
        JSONObject recusa = devolve(recusada, aberta, RESULT_CANCELED);
        assertFalse(recusa.getBoolean("resultado"));
        assertEquals("Profissional ou token inválido.", recusa.getString("mensagem"));

        // Nothing listens on port 1, so the upload gets no HTTP answer.
        util().setSharedPreferences("urlBase", "https://127.0.0.1:1/mobile/v50");
        FotoProtocolo semResposta = abre(aberta);
        camera(semResposta, RESULT_OK);
        JSONObject falha = devolve(semResposta, aberta, RESULT_CANCELED);
        assertEquals("timout", falha.getString("tipoErro"));
        assertEquals(400, falha.getInt("codigo"));
    }

    @Test
    public void cameraCancelMissingPermissionAndTheDcDialogsChoices() throws Exception {
        Intent aberta = ativaCamera("C", "P", "token-bruno-102");
        FotoProtocolo cancelada = abre(aberta);
        camera(cancelada, RESULT_CANCELED);
        assertEquals("canceladoUsuario", tipoErro(cancelada));

        Intent dc = new Intent(aberta).putExtra("documentoCamera", "DC");
        FotoProtocolo galeria = abre(dc);
        // In the DC dialog, item 0 opens the gallery, item 1 the camera, and item 2 goes back,
        // reported as Excecao.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Intent.ACTION_PICK, shadowOf(galeria).getNextStartedActivityForResult().intent.getAction());
        FotoProtocolo daCamera = abre(dc);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        camera(daCamera, RESULT_CANCELED);
        FotoProtocolo voltar = abre(dc);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Excecao", tipoErro(voltar));

        // abre would grant CAMERA again through controlador, so the screen is built directly after
        // the denial.
        shadowOf(app()).denyPermissions(CAMERA);
        assertEquals("permissao", tipoErro(Robolectric.buildActivity(FotoProtocolo.class, aberta).setup().get()));
    }
}
