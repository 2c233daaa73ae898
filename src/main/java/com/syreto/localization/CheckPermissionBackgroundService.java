/*
 * Runs six conditions that background tracking depends on through CheckPermission, and appends a
 * log object to the public jsonArray for each one that fails. Each verificationPermission call
 * starts a fresh array, so afterwards it holds only that run's failures, in the order of the
 * checks. Callers read the failures from the field.
 */
package com.syreto.localization;

import android.content.Context;

import com.syreto.CheckPermission;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the checks that background tracking needs and keeps, in jsonArray, one log entry for each
 * that fails, shaped like the entries the app posts to recebeLogsApp.php.
 */
public class CheckPermissionBackgroundService {

    /**
     * Replaced on every verificationPermission call, so a reference taken before a call keeps the
     * old entries.
     */
    public JSONArray jsonArray = new JSONArray();

    private final Context context;
    private final String idProf;

    public CheckPermissionBackgroundService(Context context, String idProf) {
        this.context = context;
        this.idProf = idProf;
    }

    /** True when every check passed; otherwise jsonArray holds the failures. */
    public Boolean verificationPermission() {
        CheckPermission check = new CheckPermission(context);
        jsonArray = new JSONArray();
        if (!check.checkPermissionBackgroundLocation()) {
            adiciona("A permissão de localização em segundo plano não foi concedida.", "localizacaoSegundoPlano");
        }
        if (!check.checkLocationEnabled()) {
            adiciona("A localização do aparelho está desativada.", "localizacaoDesativada");
        }
        if (!check.checkNotification()) {
            adiciona("As notificações estão desativadas.", "notificacao");
        }
        // For battery optimization and both restrictions, a true answer is the failure, unlike the
        // first three checks.
        if (check.checkBatteryOptimization()) {
            adiciona("A otimização da bateria está ativada.", "bateriaOtimizada");
        }
        if (check.checkBackgroundRestricted()) {
            adiciona("O aplicativo está restrito em segundo plano.", "restricaoSegundoPlano");
        }
        if (check.checkBackgroundDataRestricted()) {
            adiciona("Os dados em segundo plano estão restritos.", "dadosSegundoPlano");
        }
        // e.g. two failing checks leave length 2 and return false; no checks failing returns true.
        return jsonArray.length() == 0;
    }

    private void adiciona(String logs, String menu) {
        try {
            JSONObject entrada = new JSONObject();
            entrada.put("idMotoboy", idProf);
            entrada.put("idServico", "");
            // Formatted in the device's default time zone at the moment the entry is added.
            entrada.put("data", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            entrada.put("logs", logs);
            entrada.put("ativo", "S");
            entrada.put("status", "");
            entrada.put("menu", menu);
            jsonArray.put(entrada);
        } catch (JSONException e) {
        }
    }
}
