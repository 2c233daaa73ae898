/*
 * Serves one fixed file in the app's private files directory through a content Uri, so another app
 * can read or write it in the mode it asks for. openFile ignores the Uri's path, so any Uri under
 * this authority opens the same file. The query, insert, update, delete and type methods do
 * nothing.
 */
package com.syreto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the camera app the file getFilesDir()/novaImage.jpg, where FotoProtocolo reads the photo.
 */
public class FileContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.syreto.imagem";

    private static final String IMAGEM = "novaImage.jpg";

    public FileContentProvider() {
    }

    public Uri getCONTENT_URI() {
        return Uri.parse("content://" + AUTHORITY + "/" + IMAGEM);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(getContext().getFilesDir(), IMAGEM);
        // parseMode turns the caller's mode string into open flags; "w" includes create and
        // truncate, while a read-only mode on a missing file throws FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
