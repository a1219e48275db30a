/*
 * Checks that every lifecycle callback records its App line in NativeLog, and that pausing starts
 * a ticker recording BckTick lines, which resume and destroy stop. The ticker runs on real time,
 * so the test sleeps rather than idling the looper. Ticks are counted apart from the ordered
 * callback list.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Lifecycle: each callback reaches native, and pause runs the background ticker. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    private static long ticks() throws Exception {
        return NativeLog.calls().stream().filter("BckTick"::equals).count();
    }

    @Test
    public void lifecycleReachesNativeAndPauseTicksUntilResume() throws Exception {
        ActivityController<ProjectY> controller = Robolectric.buildActivity(ProjectY.class).setup();
        NativeLog.clear();

        controller.pause();
        // 700 ms of pause must yield at least two ticks.
        Thread.sleep(700);
        assertTrue(ticks() >= 2);
        controller.resume();
        // No tick may be recorded in the 400 ms after resume.
        long atResume = ticks();
        Thread.sleep(400);
        assertEquals(atResume, ticks());

        controller.pause().stop().restart().resume().saveInstanceState(new Bundle()).pause().stop().destroy();

        List<String> calls = new ArrayList<>(NativeLog.calls());
        calls.removeIf("BckTick"::equals);
        // Restart is followed by start, and saveInstanceState records its own line between resume
        // and pause.
        assertEquals(List.of("AppOnPause", "AppOnResume", "AppOnPause", "AppOnStop", "AppOnRestart",
                "AppOnStart", "AppOnResume", "AppOnSaveInstanceState", "AppOnPause", "AppOnStop",
                "AppOnDestroy"), calls);
        // The last pause starts the ticker again; destroy must stop it.
        long atDestroy = ticks();
        Thread.sleep(400);
        assertEquals(atDestroy, ticks());
    }
}
