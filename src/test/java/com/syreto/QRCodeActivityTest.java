/*
 * Robolectric tests that drive QRCodeActivity. The first opens it through MainActivity's
 * JavaScript bridge, feeds one camera preview frame with a QR code, and follows the code from the
 * screen to the saved result, the backend POST and the reply to the web page. The second covers
 * clearing, cancelling, releasing the camera and a denied camera permission. The helpers read the
 * activity's private camera and its current views, so they only work after setup() has run.
 */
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syreto.databinding.LayoutQrCodeBinding;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    /**
     * Binds the first child of the content view, the layout's root, on each call, so every
     * assertion reads the views' current state.
     */
    private static LayoutQrCodeBinding tela(QRCodeActivity qr) {
        return LayoutQrCodeBinding.bind(((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0));
    }

    /** The camera's preview delivers one NV21 frame showing a QR code of the text. */
    private static void quadro(QRCodeActivity qr, String texto) throws Exception {
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square with side equal to the preview height, so it fits inside a landscape
        // frame; columns past its width stay white.
        BitMatrix qrCode = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // for a 640x480 preview that is 307200 + 153600 = 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which leaves the frame grey-scale; the loop then overwrites only
        // the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                boolean preto = x < qrCode.getWidth() && y < qrCode.getHeight() && qrCode.get(x, y);
                nv21[y * size.width + x] = preto ? 0 : (byte) 255;
            }
        }
        // The assertions right after this call rely on the frame being decoded before it returns.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    @Test
    public void aQrCodeInThePreviewIsShownAndSalvarSendsIt() throws Exception {
        // The backend address is stored as a preference before MainActivity starts.
        util().setSharedPreferences("urlBase", URL_BASE);
        MainActivity activity = main(new Intent());
        bridge(activity).ativaCamera("C", 102, 55, 9, "QR", "entrega", "leituraQr", "token-bruno-102");
        // Robolectric records the started intent without launching it, so the test builds
        // QRCodeActivity from that same intent itself.
        Intent aberta = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(QRCodeActivity.class.getName(), aberta.getComponent().getClassName());
        // Without this grant the activity finishes at once with tipoErro "permissao", as the
        // second test shows.
        concede(CAMERA);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, aberta).setup().get();

        // Saving before any code is read only shows a toast and keeps the activity open.
        tela(qr).btnSalva.performClick();
        assertEquals("Faça a leitura de um QR Code.", ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());

        quadro(qr, "PEDIDO-4711");
        assertEquals("PEDIDO-4711", tela(qr).barcode.getText().toString());
        tela(qr).btnSalva.performClick();
        aguarda("QRCodeActivity ends", qr::isFinishing);
        assertEquals(RESULT_OK, shadowOf(qr).getResultCode());
        // idProf and identificador come from the bridge arguments, and codigo comes from the
        // decoded frame.
        aguardaLog("POST /mobile/v50/leituraQr idProf=102 identificador=QR codigo=PEDIDO-4711");
        // The result has to be handed back by hand before MainActivity can finish its reply to the
        // page.
        shadowOf(activity).receiveResult(aberta, RESULT_OK, shadowOf(qr).getResultIntent());
        JSONObject resposta = MainActivityTest.finalizouEnvio(activity);
        assertEquals("Código recebido.", resposta.getString("mensagem"));
        assertEquals("PEDIDO-4711", resposta.getJSONObject("dados").getString("codigo"));
    }

    @Test
    public void limparScansAgainVoltarCancelsAndTheCameraIsReleased() throws Exception {
        concede(CAMERA);
        ActivityController<QRCodeActivity> controller = Robolectric.buildActivity(QRCodeActivity.class, new Intent().putExtra("tipo", "QR")).setup();
        QRCodeActivity qr = controller.get();
        quadro(qr, "A-1");
        quadro(qr, "B-2");
        // The second frame does not replace the first reading; a code stays until it is cleared.
        assertEquals("A-1", tela(qr).barcode.getText().toString());
        tela(qr).btnLimpa.performClick();
        assertEquals("", tela(qr).barcode.getText().toString());
        quadro(qr, "B-2");
        assertEquals("B-2", tela(qr).barcode.getText().toString());

        // The camera is taken now so that its release can still be checked after the activity
        // finishes.
        Camera camera = ReflectionHelpers.getField(qr, "camera");
        tela(qr).btnVolta.performClick();
        assertTrue(qr.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(qr).getResultCode());
        assertEquals("canceladoUsuario", shadowOf(qr).getResultIntent().getStringExtra("tipoErro"));
        // Only after pause is the camera expected to be released.
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());

        shadowOf(app()).denyPermissions(CAMERA);
        QRCodeActivity semPermissao = Robolectric.buildActivity(QRCodeActivity.class, new Intent()).setup().get();
        assertTrue(semPermissao.isFinishing());
        assertEquals("permissao", shadowOf(semPermissao).getResultIntent().getStringExtra("tipoErro"));
    }
}
