/*
 * Launches ProjectY through the launcher intent under Robolectric with three shadow accounts
 * seeded, then checks the NativeLog call order and the window, storage and lock state the launch
 * leaves behind. Account additions must precede AppOnCreate, SetDPI, AppOnStart and AppOnResume.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: ProjectY launched as Android's launcher launches it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsProjectY() throws Exception {
        // Emptied first so the log holds only the calls of this launch.
        NativeLog.clear();
        Context context = RuntimeEnvironment.getApplication();
        AccountManager accounts = AccountManager.get(context);
        // Only the first two account types are expected in the log, in the order added; the
        // com.example account must not be forwarded.
        shadowOf(accounts).addAccount(new Account("player@gmail.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("kindle@example.com", "com.amazon.pim.account.google"));
        shadowOf(accounts).addAccount(new Account("other@example.com", "com.example"));

        // Resolving the manifest's launcher intent, rather than naming ProjectY, makes the cast
        // below fail if the launcher activity is another class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launched =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start and resume, which the log below expects as AppOnCreate,
        // AppOnStart and AppOnResume.
        ProjectY activity = (ProjectY) Robolectric.buildActivity(launched, launch).setup().get();

        DisplayMetrics metrics = new DisplayMetrics();
        // The same display's metrics build the expected SetDPI line; Locale.ROOT keeps a dot
        // decimal, so an xdpi of 160 prints as 160.000000.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(Arrays.asList(
                "AddUserAccount player@gmail.com",
                "AddUserAccount kindle@example.com",
                "AppOnCreate",
                String.format(Locale.ROOT, "SetDPI %f %f %d %d", metrics.xdpi, metrics.ydpi, metrics.widthPixels, metrics.heightPixels),
                "AppOnStart",
                "AppOnResume"), NativeLog.calls());

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof GL2View);
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking ignores other visibility bits but requires all three flags.
        assertEquals(immersive, activity.getWindow().getDecorView().getSystemUiVisibility() & immersive);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        File external = Environment.getExternalStorageDirectory();
        assertTrue(new File(external, "ProjectY/.nomedia").isFile());
        assertTrue(new File(external, "ProjectY/addon/.nomedia").isFile());
        assertTrue(activity.mcLock.isHeld());
    }
}
