/*
 * Calls GL2View's renderer and config chooser directly on the test thread, with no GL thread. The
 * first test checks what each renderer callback records. The second checks that a frame is dropped
 * while ProjectY.drawFrameLock is held on another thread. The third checks which FakeEgl config
 * the chooser picks.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.opengl.GLSurfaceView;
import android.os.Environment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rendering: the GL thread's calls on GL2View's renderer and config chooser. */
@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    @Test
    public void rendererReachesNative() throws Exception {
        ProjectY activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        // The renderer is reached through the view's r field, and its GL arguments are passed as
        // null.
        GL2View.Renderer renderer = activity.mView.r;
        NativeLog.clear();

        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        renderer.onDrawFrame(null);
        // A second surface creation records ReInit with the same paths but no language.
        renderer.onSurfaceCreated(null, null);

        String apk = activity.getPackageResourcePath();
        String files = Environment.getExternalStorageDirectory() + "/ProjectY";
        assertEquals(List.of("Init " + apk + " " + files + " en", "SetResolution 1280 720", "Draw",
                "ReInit " + apk + " " + files), NativeLog.calls());
    }

    @Test
    public void frameIsSkippedWhileAnotherThreadHoldsTheLock() throws Exception {
        ProjectY activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        NativeLog.clear();
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch drawn = new CountDownLatch(1);
        // The holder takes the lock and keeps it until the frame attempt is over; the two latches
        // order the steps so onDrawFrame runs only while the lock is held.
        Thread holder = new Thread(() -> {
            ProjectY.drawFrameLock.lock();
            held.countDown();
            try {
                drawn.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ProjectY.drawFrameLock.unlock();
        });
        holder.start();
        held.await();
        // onDrawFrame must return without waiting and record no Draw; if it blocked, the test
        // would hang, because the holder releases only after drawn counts down.
        activity.mView.r.onDrawFrame(null);
        drawn.countDown();
        holder.join();
        assertEquals(List.of(), NativeLog.calls());
    }

    @Test
    public void chooserTakesTheFirstExactRgb565WithDepthAndStencil() throws Exception {
        ProjectY activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        // GLSurfaceView keeps the chooser in a private field, read here by reflection.
        Field field = GLSurfaceView.class.getDeclaredField("mEGLConfigChooser");
        field.setAccessible(true);
        GLSurfaceView.EGLConfigChooser chooser = (GLSurfaceView.EGLConfigChooser) field.get(activity.mView);
        // In exact, only index 3 is 5-6-5 with alpha 0, depth 24 and stencil 8, and it is the one
        // expected. In none, the 5-6-5 rows have alpha 8, or depth 4 with stencil 1, and null is
        // expected.
        FakeEgl exact = new FakeEgl(new int[] {8, 8, 8, 8, 24, 8}, new int[] {5, 6, 5, 0, 0, 8},
                new int[] {5, 6, 5, 0, 16, 0}, new int[] {5, 6, 5, 0, 24, 8}, new int[] {5, 6, 5, 0, 16, 1});
        assertSame(exact.configs[3], chooser.chooseConfig(exact, null));
        FakeEgl none = new FakeEgl(new int[] {8, 8, 8, 8, 24, 8}, new int[] {5, 6, 5, 8, 24, 8},
                new int[] {5, 6, 5, 0, 4, 1});
        assertNull(chooser.chooseConfig(none, null));
    }
}
