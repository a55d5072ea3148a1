/*
 * Drives gestures on the live view's PlayerPanel with synthetic MotionEvents and checks the
 * viewport NativePlayer records for the bell. It then picks scenes from the scene list and checks
 * the bell, the stored device, and the refusal when another phone is logged in. touch builds a
 * multi-pointer event at the current uptime. The gesture test sends down, pointer-down, moves and
 * ups in the order a real pinch and drag produce them.
 */
package com.welleren.smarthome.mian.live;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.mian.live.player.PlayerPanel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static com.welleren.smarthome.mian.live.LiveRun.devices;
import static com.welleren.smarthome.mian.live.LiveRun.watch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: zooming and panning the live picture by gesture, and choosing the bell's scene. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class ZoomAndSceneTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
        devices("", null);
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // Pointer ids follow argument order, so the second pair is pointer 1 in every event, which
        // keeps fingers matched from one event to the next.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta and button state are 0, precision is 1 on
        // both axes, and device, edge flags, source and flags are 0.
        return MotionEvent.obtain(now, now, action, n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void zoomsAndPansByGesture() {
        LivePlayerActivity live = watch().get();
        PlayerPanel panel = live.findViewById(R.id.player_panel);
        NativePlayer.Dev bell = NativePlayer.getDevice(DID);

        // two fingers spread apart
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The action carries the index of the pointer going down, here 1, in the bits above
        // ACTION_POINTER_INDEX_SHIFT.
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 120, 120));
        // Each step moves finger 0 up-left by 10 and finger 1 down-right by 40, so the gap on each
        // axis grows from 20 to 20 + 50 * 5 = 270.
        for (int i = 1; i <= 5; i++)
            panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100 - 10 * i, 100 - 10 * i, 120 + 40 * i, 120 + 40 * i));
        // a part of the picture larger than the panel is shown
        int[] zoom = bell.viewport;
        // During the pinch, elements 2 and 3 of the viewport must exceed the panel's size, and
        // elements 4 and 5 must read 0 and 1.
        assertTrue(zoom[2] > panel.getWidth() && zoom[3] > panel.getHeight());
        assertEquals(0, zoom[4]);
        assertEquals(1, zoom[5]);
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 50, 50, 320, 320));
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 50));

        // one finger drags the zoomed picture 80 right and 60 down
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 130));
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, 160));
        // The finger moves +80 in x and +60 in y, recorded as 80 and -60, so the vertical offset
        // has the opposite sign; elements 2 and 3 are 0 during the drag.
        assertArrayEquals(new int[]{80, -60, 0, 0, 1, 1}, bell.viewport);
        panel.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 180, 160));
        // Lifting the last finger resets all six viewport values to zero.
        assertArrayEquals(new int[6], bell.viewport);
    }

    @Test
    public void choosesASceneUnlessAnotherPhoneWatches() {
        LivePlayerActivity live = watch().get();
        NativePlayer.Dev bell = NativePlayer.getDevice(DID);
        ListView scenes = live.findViewById(R.id.lt_scenes);

        click(live.findViewById(R.id.video_scene));
        // the third row is scene 3 (scene 1 is not offered)
        scenes.performItemClick(scenes.getAdapter().getView(2, null, scenes), 2, 2);
        // Waits for the bell's status first, then checks that the stored device took the same
        // scene.
        TestSupport.waitFor("scene set", () -> bell.st.optInt("scene") == 3);
        assertEquals(3, DeviceDbManager.getInstance().getDeviceByCode(DID).scene);

        // With a second phone logged in, the scene change is refused with a toast and the bell
        // keeps scene 3.
        LiveRun.otherPhone();
        click(live.findViewById(R.id.video_scene));
        // Row 1 is scene 2, so a change that went through would show in the check below.
        scenes.performItemClick(scenes.getAdapter().getView(1, null, scenes), 1, 1);
        TestSupport.waitFor("refused", () -> live.getString(R.string.set_error_many_prople).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, bell.st.optInt("scene"));
    }
}
