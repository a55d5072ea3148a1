/*
 * Picks files on the Files page in choose mode and deletes them. The tests check that the grid
 * changes only when the main looper runs, and that files and empty day headers leave the list.
 * They also check that the disk and the media store follow, and that select all, cancel and an
 * empty delete leave the files in place.
 */
package com.welleren.smarthome.file;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDeleteTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /**
     * Reaches a view inside a grid row. findViewHolderForLayoutPosition gives null for a row that
     * is not laid out, and this line then throws.
     */
    private static View rowView(MainActivity main, int row, int id) {
        return FilesPage.list(main).findViewHolderForLayoutPosition(row).itemView.findViewById(id);
    }

    /**
     * Both taps go through click, so the main looper runs after each one.
     */
    private static void deleteAndConfirm(MainActivity main) {
        click(main, R.id.tool_delete_btn);
        confirm();
    }

    @Test
    public void chosenFilesLeaveTheDiskAndTheList() throws Exception {
        File a = FilesPage.place("a.png", 5, 10, 3, null);
        File b = FilesPage.place("b.mp4", 5, 10, 2, "65400");
        File c = FilesPage.place("c.png", 4, 10, 0, null);
        MainActivity main = FilesPage.open();
        // Five rows: a header, a.png, b.mp4, the earlier day's header, and c.png.
        FilesPage.waitForRows(main, 5);

        click(main, R.id.tool_choose);
        TestSupport.waitFor("check boxes", () -> rowView(main, 1, R.id.file_check).getVisibility() == View.VISIBLE);
        // a.png is chosen through its check box and c.png by tapping its mask; both count toward
        // the total.
        rowView(main, 1, R.id.file_check).performClick();
        rowView(main, 4, R.id.file_mask).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Selected: 2", text(main, R.id.tool_delete_text));

        click(main, R.id.tool_delete_btn);
        // the delete runs on its own thread; the grid's rows change only on the main thread
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_confirm).performClick();
        // Half a real second lets the delete thread finish while the main looper stands still, so
        // the grid must still show all five rows.
        Thread.sleep(500);
        assertEquals(5, FilesPage.rows(main).size());
        // waitFor runs the looper. The earlier day's header goes together with c.png, its only
        // file.
        TestSupport.waitFor("list without the chosen files", () ->
                FilesPage.rows(main).equals(Arrays.asList("2024-01-05", "b.mp4 01:06")));
        assertFalse(a.exists());
        assertFalse(c.exists());
        assertTrue(b.exists());
        // Only the first recorded delete is checked: the media store row for a.png, matched by its
        // path.
        ShadowContentResolver.DeleteStatement media = shadowOf(main.getContentResolver()).getDeleteStatements().get(0);
        assertEquals("_data=?", media.getWhere());
        assertArrayEquals(new String[]{a.getPath()}, media.getSelectionArgs());
        assertEquals(View.GONE, main.findViewById(R.id.tool_delete_panel).getVisibility());
    }

    @Test
    public void selectAllThenCancelKeepsFilesSelectAllThenDeleteEmptiesTheFolder() throws Exception {
        File a = FilesPage.place("a.png", 5, 10, 3, null);
        File b = FilesPage.place("b.mp4", 5, 10, 2, "65400");
        MainActivity main = FilesPage.open();
        // Three rows: the day header and the two files.
        FilesPage.waitForRows(main, 3);
        TextView count = main.findViewById(R.id.tool_delete_text);

        click(main, R.id.tool_choose);
        click(main, R.id.tool_select_all);
        // Select all counts the two files and not the header.
        TestSupport.waitFor("all counted", () -> count.getText().toString().equals("Selected: 2"));
        click(main, R.id.tool_cancel);
        // Cancel hides the check boxes, and the delete that follows finds nothing chosen.
        TestSupport.waitFor("no check boxes", () -> rowView(main, 1, R.id.file_check).getVisibility() == View.GONE);

        // nothing is chosen any more, so delete only reloads and puts the toolbar back
        click(main, R.id.tool_choose);
        deleteAndConfirm(main);
        View deletePanel = main.findViewById(R.id.tool_delete_panel);
        TestSupport.waitFor("toolbar back", () -> deletePanel.getVisibility() == View.GONE);
        // The reload gives back the same three rows.
        FilesPage.waitForRows(main, 3);
        assertTrue(a.exists() && b.exists());

        click(main, R.id.tool_choose);
        click(main, R.id.tool_select_all);
        TestSupport.waitFor("all counted", () -> count.getText().toString().equals("Selected: 2"));
        deleteAndConfirm(main);
        View noData = main.findViewById(R.id.file_no_data);
        // Once the last files are gone the grid is empty, and the no-data text shows.
        TestSupport.waitFor("no data text", () -> noData.getVisibility() == View.VISIBLE);
        assertFalse(a.exists() || b.exists());
    }
}
