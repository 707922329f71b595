package com.seldanor.encantadiaphotoeditor;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The phone's media store, as far as the app meets it: a picked image's DATA path, and the scan
 * that Android runs on a camera's file:// target before the camera starts.
 */
class MediaProvider extends ContentProvider {
    /**
     * The URI a test hands back as a gallery pick; query ignores its URI, so any URI under the
     * authority gives the same row.
     */
    static final Uri PICKED = Uri.parse("content://media/external/images/media/7");
    /**
     * Static so that the provider instance Robolectric creates reads the value set in install.
     */
    private static String pickedPath;

    static void install(String pickedPath) {
        MediaProvider.pickedPath = pickedPath;
        Robolectric.buildContentProvider(MediaProvider.class).create("media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Columns are whatever projection the caller asks for, so the single value lines up only
        // when exactly one column, such as DATA, is requested.
        MatrixCursor cursor = new MatrixCursor(projection);
        cursor.addRow(new Object[]{pickedPath});
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle scanned = new Bundle();
        // The method name is ignored and arg is taken as a file path.
        scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return scanned;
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
