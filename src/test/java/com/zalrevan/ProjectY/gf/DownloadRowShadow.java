package com.zalrevan.ProjectY.gf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Test-side stand-in for Android's DownloadManager query. Robolectric's own cursor gives only the
 * status through getInt; this one answers with the status, reason, total and so-far sizes of the
 * row that a test sets, and with no row when the test sets none.
 */
@Implements(DownloadManager.class)
public class DownloadRowShadow extends ShadowDownloadManager {
    /** status, reason, total bytes, bytes so far; null for no such download. */
    static Object[] row;
    /** Every cursor handed out, so a test can see that each was closed. */
    static final List<Cursor> cursors = new ArrayList<>();

    /**
     * Builds a new cursor on every call. Its four columns follow the order of row, so row's values
     * are matched by position. A null row gives an empty cursor, which the caller reads as no such
     * download.
     */
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(new String[] {
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        if (row != null) {
            cursor.addRow(row);
        }
        // Every cursor is recorded, even an empty one, so a test can check that the caller closed
        // each one.
        cursors.add(cursor);
        return cursor;
    }
}
