/*
 * Fills the app's folder with dated files and checks the Files page. The grid lists newest first
 * under one header per day and shows a video's length. Videos with too short a length or none at
 * all are deleted, unreadable ones are skipped, and the next page loads on scrolling to the end.
 * An empty folder and removed storage get their own messages.
 */
package com.welleren.smarthome.file;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileBrowseTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    @Test
    public void listsNewestFirstByDayAndLoadsMoreAtTheEnd() throws Exception {
        // A 65400 ms length is expected to show as 01:06.
        FilesPage.place("rec.mp4", 6, 12, 0, "65400");
        File shortVideo = FilesPage.place("short.mp4", 6, 11, 59, "2000");
        File noLength = FilesPage.place("nolength.mp4", 6, 11, 58, null);
        for (int i = 1; i <= 18; i++) {
            // The minute is 60 - i, so p01 gets 10:59 and p18 gets 10:42. The photos therefore
            // sort p01 first, all of them before writing.mp4 at 10:00.
            FilesPage.place(String.format("p%02d.png", i), 5, 10, 60 - i, null);
        }
        // a recording still being written cannot be read yet
        File writing = FilesPage.place("writing.mp4", 5, 10, 0, null);
        // Because reading its metadata throws, this file is neither listed nor deleted.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(writing.getPath()), new IllegalArgumentException());

        MainActivity main = FilesPage.open();
        // first page: 18 files, of which the short and the unknown video are deleted
        FilesPage.waitForRows(main, 18);
        List<String> rows = FilesPage.rows(main);
        // The rows are a day header, rec.mp4, the earlier day's header, then p01 to p15 at indexes
        // 3 to 17. short.mp4 at 2000 ms and nolength.mp4 are gone from both the list and the disk.
        assertEquals(Arrays.asList("2024-01-06", "rec.mp4 01:06", "2024-01-05", "p01.png"), rows.subList(0, 4));
        assertEquals("p15.png", rows.get(17));
        assertFalse(shortVideo.exists());
        assertFalse(noLength.exists());

        RecyclerView list = FilesPage.list(main);
        // Scrolling far past the end reaches the last row, which asks for the next page.
        list.scrollBy(0, 100000);
        FilesPage.waitForRows(main, 21);
        // The second page continues the same day without a new header. writing.mp4 stays out of
        // the list but remains on disk.
        assertEquals(Arrays.asList("p16.png", "p17.png", "p18.png"), FilesPage.rows(main).subList(18, 21));
        assertTrue(writing.exists());
    }

    @Test
    public void emptyFolderShowsNoDataTextAndNoStorageAToast() {
        FilesPage.folder();
        MainActivity main = FilesPage.open();
        View noData = main.findViewById(R.id.file_no_data);
        TestSupport.waitFor("no data text", () -> noData.getVisibility() == View.VISIBLE);

        // leaving the page and coming back reads the folder again
        TestSupport.tapDrawer(main, R.id.nav_main);
        // The storage state changes only while another page is showing, so the return to Files is
        // what reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TestSupport.tapDrawer(main, R.id.nav_file);
        TestSupport.waitFor("no storage toast", () -> "No storage on the phone".equals(ShadowToast.getTextOfLatestToast()));
    }
}
