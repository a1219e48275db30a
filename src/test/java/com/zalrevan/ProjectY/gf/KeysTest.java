/*
 * Checks key handling and how ProjectY keeps the system bars hidden. press sends a key down and
 * then a key up, and returns the up event's result. immersive holds only when all three IMMERSIVE
 * flags are set on the decor view. The immersive test clears the flags and expects them back after
 * each trigger: a visibility change, a focus change on the decor, a window focus change and, once
 * the visibility listener is removed, a key press with a delayed restore.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Keys and immersive mode. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    private ProjectY activity;
    private View decor;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        decor = activity.getWindow().getDecorView();
        NativeLog.clear();
    }

    private boolean press(int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private boolean immersive() {
        return (decor.getSystemUiVisibility() & IMMERSIVE) == IMMERSIVE;
    }

    @Test
    public void backGivesKeyBackMenuIsConsumedOthersAreNot() throws Exception {
        // Back and menu are both consumed, but only back reaches native, as KeyBack; the A key is
        // left unhandled.
        assertTrue(press(KeyEvent.KEYCODE_BACK));
        assertTrue(press(KeyEvent.KEYCODE_MENU));
        assertFalse(press(KeyEvent.KEYCODE_A));

        assertEquals(List.of("KeyBack"), NativeLog.calls());
    }

    @Test
    public void immersiveModeIsPutBack() {
        // Clearing the flags fires the decor's visibility listener; the restore is checked after
        // idling the main looper.
        decor.setSystemUiVisibility(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(immersive());

        decor.setSystemUiVisibility(0);
        // A focus gain restores the flags with no idling needed.
        decor.getOnFocusChangeListener().onFocusChange(decor, true);
        assertTrue(immersive());

        decor.setSystemUiVisibility(0);
        decor.dispatchWindowFocusChanged(true);
        assertTrue(immersive());

        // From here on only the key puts the bars back.
        decor.setOnSystemUiVisibilityChangeListener(null);
        decor.setSystemUiVisibility(0);
        // The key down restores the flags at once and also schedules a second restore, which
        // repairs the clearing below.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(immersive());
        decor.setSystemUiVisibility(0);
        // The delayed restore falls 500 ms after the key: at 499 ms the flags are still clear, and
        // one more millisecond brings them back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertFalse(immersive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(immersive());
    }
}
