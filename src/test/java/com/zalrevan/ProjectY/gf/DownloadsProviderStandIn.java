/*
 * Serves file opens for the downloads authority from Robolectric's download manager. The id at the
 * end of the URI picks the enqueued request, and that request's destination path is the file
 * opened. onCreate reports success, and the remaining provider methods return null or 0.
 */
package com.zalrevan.ProjectY.gf;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test-side stand-in for Android's download provider (authority "downloads"), which Robolectric
 * does not have: DownloadManager.openDownloadedFile asks it for content://downloads/.../<id>, and
 * it opens the file at that download's destination.
 */
public class DownloadsProviderStandIn extends ContentProvider {

    /**
     * ContentUris.parseId reads the last path segment as the id, so a URI ending in /7 selects
     * request 7. An id with no request throws FileNotFoundException carrying the URI.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        DownloadManager manager = getContext().getSystemService(DownloadManager.class);
        DownloadManager.Request request = shadowOf(manager).getRequest(ContentUris.parseId(uri));
        if (request == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Only the destination's path is used, and the file is opened read-only whatever mode was
        // asked for.
        File file = new File(shadowOf(request).getDestination().getPath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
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
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
