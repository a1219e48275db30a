/*
 * Calls each service method the engine uses on a started ProjectY and checks its effect through
 * Robolectric shadows: the toast, the notification, the mail and browser intents, finishing,
 * connectivity and file deletion. Effects posted to the UI thread are checked after idling the
 * main looper. startedMail asserts the fields that both report mails share and then returns the
 * mail intent, so each mail test checks only its subject and attachments.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The services that the engine calls on the running activity. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private ProjectY activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(ProjectY.class).setup().get();
    }

    @Test
    public void showToastShowsTheMessage() {
        activity.ShowToast("Map saved");
        // The toast is posted, so the looper is idled before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Map saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationIsPostedAndRemoved() {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // The notification is posted at once, with no idling; its tap intent reopens ProjectY.
        activity.CreateNotification("Your turn");

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals("ProjectY", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your turn", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // FLAG_AUTO_CANCEL dismisses the notification when tapped; the vibration pattern is three
        // steps of 1000 ms.
        assertArrayEquals(new long[] {1000, 1000, 1000}, notification.vibrate);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ProjectY.class.getName(), tap.getComponent().getClassName());

        activity.removeNotification();
        // removeNotification cancels the notification, leaving the manager with none.
        assertEquals(0, shadowOf(manager).size());
    }

    /**
     * Pops the next started activity, which must be a chooser wrapping a multi-file mail of type
     * message/rfc822 to one fixed recipient, and returns the wrapped mail.
     */
    private Intent startedMail() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"support@projecty.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void reportMailsAttachTheirFiles() {
        activity.SendMail("/d/crash.dmp", "/d/game.log", "/d/save.sav");
        Intent mail = startedMail();
        assertEquals("ProjectY rev 71 Crash Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of(Uri.parse("file:///d/crash.dmp"), Uri.parse("file:///d/game.log"),
                Uri.parse("file:///d/save.sav")), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        // A third path of "none" is left out, leaving two attachments.
        activity.SendMail("/d/crash.dmp", "/d/game.log", "none");
        assertEquals(List.of(Uri.parse("file:///d/crash.dmp"), Uri.parse("file:///d/game.log")),
                startedMail().getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));

        // The OOS report has its own subject and a single attachment.
        activity.SendMailOOS("/d/oos.log");
        mail = startedMail();
        assertEquals("ProjectY rev 71 OOS Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(List.of(Uri.parse("file:///d/oos.log")), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void openUrlViewsTheUrl() {
        activity.OpenURL("https://projecty.example/news");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://projecty.example/news"), view.getData());
    }

    @Test
    public void quitAppFinishesOnTheUiThread() {
        // QuitApp posts finish to the UI thread, so the activity is not finishing until the looper
        // runs.
        activity.QuitApp();
        assertFalse(activity.isFinishing());

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void isOnlineOnlyWithAConnectedNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Only a network in the CONNECTED state counts as online; CONNECTING and no active network
        // both give false.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(activity.isOnline());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertFalse(activity.isOnline());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.isOnline());
    }

    @Test
    public void deleteFileRemovesAnAddonFile() throws Exception {
        // The file goes under ProjectY/addon, which setup must already have created, since
        // createNewFile fails on a missing directory.
        File map = new File(Environment.getExternalStorageDirectory(), "ProjectY/addon/Map3.zip");
        assertTrue(map.createNewFile());
        // DeleteFile is reached by reflection and takes a name inside the addon directory, here
        // Map3.zip.
        Method deleteFile = ProjectY.class.getDeclaredMethod("DeleteFile", String.class);
        deleteFile.setAccessible(true);

        deleteFile.invoke(activity, "Map3.zip");
        assertFalse(map.exists());
    }
}
