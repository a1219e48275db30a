/*
 * Drives ProjectY's download-status path through DownloadRowShadow. Each test sets the row that
 * the shadowed DownloadManager query returns, then triggers a status query or a completion
 * broadcast. It drains the main looper so posted work runs, and compares the FileDownload lines
 * that NativeLog recorded. Setup makes one query before any download exists and then starts a
 * download, so later queries have an id to ask about. The shadow's row and cursor list are static,
 * so setup resets them; the cursor list lets the first test check that every query closed its
 * cursor.
 */
package com.zalrevan.ProjectY.gf;

import static android.app.DownloadManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The download status codes that reach native, read through DownloadRowShadow's rows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadRowShadow.class)
public class DownloadStatusTest {
    private ActivityController<ProjectY> controller;
    private ProjectY activity;

    @Before
    public void startDownload() throws Exception {
        // Both fields are static and outlive a test, so without this reset a row or cursors left
        // by an earlier test would answer or inflate this one.
        DownloadRowShadow.row = null;
        DownloadRowShadow.cursors.clear();
        controller = Robolectric.buildActivity(ProjectY.class).setup();
        activity = controller.get();
        NativeLog.clear();
        // A query made before any download exists must record no FileDownload line and open no
        // cursor; the first test's exact counts of six lines and six cursors check both.
        activity.QueryFileDownloadStatus();
        activity.InitFileDownload("http://maps.example/m.zip", 3);
        // Idling runs what InitFileDownload posted, so the download is enqueued before any test
        // body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only the FileDownload lines, in recorded order, so lifecycle and other native calls
     * don't upset the exact comparisons.
     */
    private List<String> downloadCalls() throws Exception {
        List<String> calls = new ArrayList<>();
        for (String call : NativeLog.calls()) {
            if (call.startsWith("FileDownload")) {
                calls.add(call);
            }
        }
        return calls;
    }

    @Test
    public void statusQueriesGiveCodesAndSizes() throws Exception {
        // Each row is status, reason, total bytes, bytes so far; the final null makes the shadow
        // return an empty cursor.
        Object[][] rows = {
                {STATUS_FAILED, ERROR_INSUFFICIENT_SPACE, 0, 0},
                {STATUS_PAUSED, PAUSED_WAITING_FOR_NETWORK, 0, 0},
                {STATUS_PENDING, 0, -1, 0},
                {STATUS_RUNNING, 0, 4000, 1500},
                {STATUS_SUCCESSFUL, 0, 4000, 4000},
                null};
        for (Object[] row : rows) {
            DownloadRowShadow.row = row;
            activity.QueryFileDownloadStatus();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Line i answers row i. The last two numbers are the row's total and so-far sizes, passed
        // through as they are (PENDING's total of -1 included), and the empty cursor gives -1 0 0.
        assertEquals(List.of(
                "FileDownloadStatus 6 0 0",
                "FileDownloadStatus 12 0 0",
                "FileDownloadStatus 14 -1 0",
                "FileDownloadStatus 15 4000 1500",
                "FileDownloadStatus 16 4000 4000",
                "FileDownloadStatus -1 0 0"), downloadCalls());
        // Exactly one cursor per loop query and none from setup, each closed once its query is
        // done.
        assertEquals(rows.length, DownloadRowShadow.cursors.size());
        for (Cursor cursor : DownloadRowShadow.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void failedDownloadFinishesWithItsReasonAndNoUnzip() throws Exception {
        DownloadRowShadow.row = new Object[] {STATUS_FAILED, ERROR_HTTP_DATA_ERROR, 0, 0};
        long id = 0; // Robolectric's DownloadManager numbers each test's downloads from 0
        activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        // The query after the download has finished must add no line, leaving only the single
        // FileDownloadFinished line.
        activity.QueryFileDownloadStatus();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("FileDownloadFinished 5"), downloadCalls());
    }

    @Test
    public void secondDownloadFinishesOnceAndDestroyReleasesTheReceiver() throws Exception {
        // Robolectric numbers this second download 1, and the broadcast below names that id;
        // exactly one FileDownloadFinished line is expected for it.
        activity.InitFileDownload("http://maps.example/n.zip", 4);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadRowShadow.row = new Object[] {STATUS_FAILED, ERROR_HTTP_DATA_ERROR, 0, 0};
        activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, 1L));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("FileDownloadFinished 5"), downloadCalls());
        // Destroying the activity must unregister its download-complete receiver, leaving the
        // application with none.
        controller.destroy();
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
