package com.welvorix.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

/**
 * Stands in for the system's media provider (authority "media"), which Robolectric lacks. Android
 * asks it to scan a file:// camera output (MediaStore.scanFile) before a camera is started for an
 * app targeting an SDK below 30: the scanned file's own URI is its answer, so the camera is handed
 * the file the app named. The gallery's pictures are those a run adds; a query for one gives its
 * file (the DATA column).
 */
public final class MediaStoreStub extends ContentProvider {
    private static final java.util.Map<Uri, String> sPictures = new java.util.HashMap<Uri, String>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        }
        return out;
    }

    /** Puts a picture file into the store, as the gallery would hold it; returns its content URI. */
    public static synchronized Uri add(String path) {
        Uri uri = Uri.parse("content://media/external/images/media/" + (sPictures.size() + 1));
        sPictures.put(uri, path);
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        synchronized (MediaStoreStub.class) {
            if (sPictures.containsKey(uri)) c.addRow(new Object[] {sPictures.get(uri)});
        }
        return c;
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
