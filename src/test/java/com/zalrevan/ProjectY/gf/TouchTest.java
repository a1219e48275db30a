/*
 * Dispatches synthetic MotionEvents to a set-up ProjectY and compares NativeLog against strings
 * built by call(): an action code (down 0, move 1, up 2, cancel 3) and ten slots of touched flag,
 * x and y.
 */
package com.zalrevan.ProjectY.gf;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Touch: touches dispatched to the activity reach native as MotionEvent calls. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private ProjectY activity;

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(ProjectY.class).setup().get();
        // Cleared after setup so the startup calls of the launch stay out of every test's log.
        NativeLog.clear();
    }

    /** The expected call: slots gives {touched, x, y} for the first slots, the others are 0. */
    private static String call(int type, int[]... slots) {
        // Ten slots are always printed as three comma-joined lists; call(0, {1,10,20}) gives
        // "MotionEvent 0 1,0,0,0,0,0,0,0,0,0 10,0,0,0,0,0,0,0,0,0 20,0,0,0,0,0,0,0,0,0".
        StringBuilder touched = new StringBuilder();
        StringBuilder x = new StringBuilder();
        StringBuilder y = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // new int[3] is all zeros, so unlisted slots read untouched at 0,0; slots past the
            // tenth are ignored.
            int[] slot = i < slots.length ? slots[i] : new int[3];
            String comma = i == 0 ? "" : ",";
            touched.append(comma).append(slot[0]);
            x.append(comma).append(slot[1]);
            y.append(comma).append(slot[2]);
        }
        return "MotionEvent " + type + " " + touched + " " + x + " " + y;
    }

    /** Dispatches an event whose pointers are given as {id, x, y}. */
    private void touch(int action, int[]... pointers) {
        // Builds parallel property and coordinate arrays, one entry per pointer in the given
        // order, for MotionEvent.obtain.
        int count = pointers.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = pointers[i][0];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = pointers[i][1];
            coords[i].y = pointers[i][2];
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void singleTouchGivesDownMoveUpAndCancel() throws Exception {
        touch(MotionEvent.ACTION_DOWN, new int[] {0, 10, 20});
        touch(MotionEvent.ACTION_MOVE, new int[] {0, 15, 25});
        // Up clears the touched flag but the expected slot keeps 15,25.
        touch(MotionEvent.ACTION_UP, new int[] {0, 15, 25});
        touch(MotionEvent.ACTION_DOWN, new int[] {0, 30, 40});
        touch(MotionEvent.ACTION_CANCEL, new int[] {0, 30, 40});

        assertEquals(List.of(
                call(0, new int[] {1, 10, 20}),
                call(1, new int[] {1, 15, 25}),
                call(2, new int[] {0, 15, 25}),
                call(0, new int[] {1, 30, 40}),
                call(3, new int[] {0, 30, 40})), NativeLog.calls());
    }

    @Test
    public void secondPointerCountsAsItsOwnDownAndUp() throws Exception {
        // With ACTION_POINTER_INDEX_SHIFT at 8 this is 0x100, marking the pointer at index 1 as
        // the one going down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_DOWN, new int[] {0, 10, 20});
        touch(MotionEvent.ACTION_POINTER_DOWN | second, new int[] {0, 10, 20}, new int[] {1, 100, 200});
        touch(MotionEvent.ACTION_MOVE, new int[] {0, 11, 21}, new int[] {1, 101, 201});
        // No index bits, so the pointer at index 0, id 0, lifts: slot 0 drops to touched 0 while
        // slot 1 stays 1.
        touch(MotionEvent.ACTION_POINTER_UP, new int[] {0, 11, 21}, new int[] {1, 101, 201});
        // The remaining pointer sits at index 0 but has id 1, and the expectation puts it in slot
        // 1, with slot 0 still showing 11,21.
        touch(MotionEvent.ACTION_UP, new int[] {1, 101, 201});

        assertEquals(List.of(
                call(0, new int[] {1, 10, 20}),
                call(0, new int[] {1, 10, 20}, new int[] {1, 100, 200}),
                call(1, new int[] {1, 11, 21}, new int[] {1, 101, 201}),
                call(2, new int[] {0, 11, 21}, new int[] {1, 101, 201}),
                call(2, new int[] {0, 11, 21}, new int[] {0, 101, 201})), NativeLog.calls());
    }

    @Test
    public void cancelWithTwoPointersClearsEverySlot() throws Exception {
        touch(MotionEvent.ACTION_DOWN, new int[] {0, 10, 20});
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new int[] {0, 10, 20}, new int[] {1, 100, 200});
        // Cleared so only the cancel's call is compared.
        NativeLog.clear();
        touch(MotionEvent.ACTION_CANCEL, new int[] {0, 10, 20}, new int[] {1, 100, 200});

        // Cancel zeroes touched in both slots while their coordinates stay.
        assertEquals(List.of(call(3, new int[] {0, 10, 20}, new int[] {0, 100, 200})), NativeLog.calls());
    }
}
