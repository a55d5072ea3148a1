/*
 * Opens the viewer from a grid row and pages through that day's files. The page counter is
 * checked, the video is seen to play only while its page shows, and a tap on the photo closes the
 * viewer. The main screen stays open.
 */
package com.welleren.smarthome.file;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.file.activity.FileActivity;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileViewTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void tapOpensTheDayInTheViewerAndClosingReturnsToTheGrid() throws Exception {
        FilesPage.place("a.png", 5, 10, 3, null);
        FilesPage.place("v.mp4", 5, 10, 2, "65400");
        FilesPage.place("b.png", 5, 10, 1, null);
        FilesPage.place("old.png", 4, 10, 0, null);
        MainActivity main = FilesPage.open();
        // The rows are a header, a.png, v.mp4, b.png, the older day's header, and old.png.
        FilesPage.waitForRows(main, 6);

        FileActivity viewer = FilesPage.tapRow(main, 3);
        TextView index = viewer.findViewById(R.id.tv_index);
        // b.png is the third of its day's three files. old.png, from another day, is not in the
        // viewer.
        assertEquals("3 / 3", index.getText().toString());

        FilesPage.swipeTo(viewer, 1);
        // Each page is looked up with its position in the pager as its view id.
        VideoView video = viewer.findViewById(1);
        assertTrue(video.isPlaying());
        FilesPage.swipeTo(viewer, 0);
        assertFalse(video.isPlaying());
        assertEquals("1 / 3", index.getText().toString());

        // a tap on the photo closes the viewer once the grid has answered where that photo is
        View photo = viewer.findViewById(0);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart on the same spot make a tap.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.waitFor("viewer closed", viewer::isFinishing);
        assertFalse(main.isFinishing());
    }
}
