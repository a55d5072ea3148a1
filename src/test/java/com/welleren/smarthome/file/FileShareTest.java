/*
 * Opens a photo and then a video in the viewer and shares each one. The share sheet must offer the
 * platforms expected for that kind of file, in order. The picked entry leads to an Android chooser
 * whose wrapped send intent carries the file's MIME type and a stream Uri with the file's path.
 */
package com.welleren.smarthome.file;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListAdapter;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.file.activity.FileActivity;
import com.welleren.smarthome.index.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileShareTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /** Taps share, checks the platforms offered, picks one and returns what goes to Android's share sheet. */
    private static Intent share(FileActivity viewer, List<String> platforms, String pick) {
        viewer.findViewById(R.id.share_file).performClick();
        // The share sheet is the latest AlertDialog, and toString on its list items gives the
        // platform names in order.
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = sheet.getListView().getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            offered.add(items.getItem(i).toString());
        }
        // Checked before the pick, so a platform that is not offered fails here rather than
        // passing -1 from indexOf to the click.
        assertEquals(platforms, offered);
        shadowOf(sheet).clickOnItem(offered.indexOf(pick));
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent goes out wrapped in a chooser; the wrapped one is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void photoGoesToEveryPlatformVideoNotToQqOrSms() throws Exception {
        File photo = FilesPage.place("a.png", 5, 10, 3, null);
        File video = FilesPage.place("v.mp4", 5, 10, 2, "65400");
        MainActivity main = FilesPage.open();
        FilesPage.waitForRows(main, 3);
        // Row 1 is a.png, the first file under the day header.
        FileActivity viewer = FilesPage.tapRow(main, 1);

        Intent send = share(viewer, Arrays.asList("Wechat", "QQ", "ShortMessage", "Email"), "Email");
        assertEquals("image/png", send.getType());
        assertEquals(photo.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Page 1 of that day is v.mp4, and a video is offered only two of the four platforms.
        FilesPage.swipeTo(viewer, 1);
        send = share(viewer, Arrays.asList("Wechat", "Email"), "Wechat");
        assertEquals("video/mp4", send.getType());
        assertEquals(video.getPath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }
}
