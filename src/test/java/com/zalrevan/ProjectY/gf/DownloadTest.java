/*
 * Runs one map download end to end, with the test acting for the system. It checks the request
 * that InitFileDownload enqueues, sets that request's status by hand and writes the zip at the
 * request's destination. It then sends the completion broadcast. DownloadsProviderStandIn is
 * registered under the downloads authority so the activity can open the finished file by id.
 * NativeLog must then show one status line, a start line, one progress line per entry, an end line
 * and the finish. Afterwards the files are unpacked into addon, the zip and request are gone, and
 * a further query records nothing.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** Map download: the test plays the system's part of the download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * Arguments alternate entry name and UTF-8 text; a name ending in / with empty text makes a
     * directory entry. An odd count throws ArrayIndexOutOfBoundsException after the last name's
     * entry is opened.
     */
    private static void zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    @Test
    public void completedDownloadIsUnpackedIntoAddon() throws Exception {
        ProjectY activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        // Robolectric has no provider for this authority, and opening the downloaded file by id
        // goes through one.
        Robolectric.setupContentProvider(DownloadsProviderStandIn.class, "downloads");
        File addon = new File(Environment.getExternalStorageDirectory(), "ProjectY/addon");
        File mapZip = new File(addon, "Map7.zip");
        // Writing here relies on setup having created the addon directory. The old zip must be
        // removed before enqueuing, and the old map text must be overwritten by the unzip.
        Files.writeString(mapZip.toPath(), "an old download");
        Files.writeString(new File(addon, "map7.txt").toPath(), "old map");
        NativeLog.clear();

        activity.InitFileDownload("http://maps.example/7.zip", 7);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(mapZip.exists());
        ShadowDownloadManager manager = shadowOf(activity.getSystemService(DownloadManager.class));
        long id = 0; // Robolectric's DownloadManager numbers each test's downloads from 0
        DownloadManager.Request request = manager.getRequest(id);
        assertEquals(Uri.parse("http://maps.example/7.zip"), shadowOf(request).getUri());
        assertEquals("ProjectY Map 7", shadowOf(request).getTitle());
        // The title carries the map number, and the destination is the zip in addon named after
        // it: 7 gives Map7.zip.
        assertEquals(Uri.fromFile(mapZip), shadowOf(request).getDestination());

        // With RUNNING and no sizes set, this query records the first expected line,
        // FileDownloadStatus 15 0 0.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        activity.QueryFileDownloadStatus();
        shadowOf(Looper.getMainLooper()).idle();
        // The zip is written only now, at the request's destination; its last entry's name climbs
        // out of addon.
        zip(mapZip, "map7.txt", "new map", "levels/", "", "levels/one.lvl", "level one",
                "../outside.txt", "escaped");
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();

        List<String> calls = new ArrayList<>();
        for (String call : NativeLog.calls()) {
            // Progress lines carry two varying numbers after stage 1, so they are cut:
            // "FileDownloadUnzipStatus 1 3 4 map7.txt" becomes "FileDownloadUnzipStatus 1
            // map7.txt".
            calls.add(call.replaceAll("^(FileDownloadUnzipStatus 1) -?\\d+ -?\\d+", "$1"));
        }
        // Every entry gets a progress line, the directory and the escaping name included.
        assertEquals(List.of(
                "FileDownloadStatus 15 0 0",
                "FileDownloadUnzipStatus 0 0 0 ",
                "FileDownloadUnzipStatus 1 map7.txt",
                "FileDownloadUnzipStatus 1 levels/",
                "FileDownloadUnzipStatus 1 levels/one.lvl",
                "FileDownloadUnzipStatus 1 ../outside.txt",
                "FileDownloadUnzipStatus 2 0 0 ",
                "FileDownloadFinished 16"), calls);
        assertEquals("new map", Files.readString(new File(addon, "map7.txt").toPath()));
        assertEquals("level one", Files.readString(new File(addon, "levels/one.lvl").toPath()));
        // The ../ entry is listed but must not be written outside addon.
        assertFalse(new File(addon, "../outside.txt").exists());
        assertFalse(mapZip.exists());
        // Finishing also removes the request from the download manager.
        assertEquals(0, manager.getRequestCount());

        // Once the download has finished, a further query records no native call, so the log
        // length stays the same.
        activity.QueryFileDownloadStatus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(calls.size(), NativeLog.calls().size());
    }
}
