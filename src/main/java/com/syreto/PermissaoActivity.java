/*
 * Gates going online on the background location permission. onCreate either shows a non-cancelable
 * explanation dialog whose OK button requests the permission, or finishes at once. Whether the
 * permission is granted or denied, the answer leads to the same concluir, so RESULT_OK says only
 * that the flow was passed through, not that the permission was given.
 */
package com.syreto;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * Before the professional goes online, asks for the background location permission, explaining
 * why first. Finishes RESULT_OK with the extras it was opened with (statusOnline, idProf, token,
 * endpoint, qtdServico); Back finishes RESULT_CANCELED.
 */
public class PermissaoActivity extends AppCompatActivity {

    private static final int REQUEST_BACKGROUND_LOCATION = 301;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean statusOnline = getIntent().getBooleanExtra("statusOnline", false);
        // Going offline (statusOnline false, also the default when the extra is absent) or already
        // holding the permission skips the dialog.
        if (statusOnline && !new CheckPermission(this).checkPermissionBackgroundLocation()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.titulo_localizacao)
                    .setMessage(R.string.descricao_3)
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, which) -> ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION))
                    .show();
        } else {
            concluir();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this screen's own request code ends it; any other answer is left alone.
        if (requestCode == REQUEST_BACKGROUND_LOCATION) {
            concluir();
        }
    }

    private void concluir() {
        // putExtras copies the opening intent's extras, so the caller gets back what it sent.
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
