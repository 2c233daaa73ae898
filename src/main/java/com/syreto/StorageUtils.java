/*
 * Wipes the app's local state: the preferences file used by Util, everything under the files and
 * cache directories, and the WebView's cookies and web storage. The two directories themselves
 * remain; only their contents are removed.
 */
package com.syreto;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import java.io.File;

/**
 * Removes what the app stored: its preferences, files and cache, and the WebView's cookies and
 * web storage.
 */
public class StorageUtils {

    private final Context context;

    public StorageUtils(Context context) {
        this.context = context;
    }

    public void clearApplicationData() {
        // commit writes synchronously, so the preferences are empty before the file deletions
        // start.
        context.getSharedPreferences(Util.PREFERENCIAS, Context.MODE_PRIVATE).edit().clear().commit();
        apagaConteudo(context.getFilesDir());
        apagaConteudo(context.getCacheDir());
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    private void apagaConteudo(File dir) {
        // listFiles gives null for a plain file or an unreadable directory, and that null ends the
        // recursion.
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children go first because File.delete fails on a non-empty directory.
            apagaConteudo(file);
            file.delete();
        }
    }
}
