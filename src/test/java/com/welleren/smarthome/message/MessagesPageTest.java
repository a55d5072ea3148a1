/*
 * Stores devices and push messages through DeviceDbManager, opens the messages page from the
 * drawer and checks what its list shows. openMessages keeps the RecyclerView in list once it has
 * laid-out rows, and text and rows read from it. NotifiedRows adds up what the adapter announces,
 * so a test can check that its notifications, not only getItemCount, match the data.
 */
package com.welleren.smarthome.message;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.cloud.CloudVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static com.welleren.smarthome.TestSupport.saveDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the messages page lists the stored pushes, refreshes, loads more, plays a recording and deletes. */
@RunWith(RobolectricTestRunner.class)
public class MessagesPageTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    /**
     * A null id makes a new row; recid is the recording id, empty for none, and ts is
     * yyyyMMddHHmmss.
     */
    private static void message(long devId, String type, String recid, String ts) {
        DeviceDbManager.getInstance().savePushMessage(new PushMessage(null, devId, type, recid, ts));
    }

    private void openMessages() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.tapDrawer(main, R.id.nav_message);
        // The assignment inside the condition stores the list once found; the wait ends only when
        // at least one row is laid out.
        TestSupport.waitFor("the message list", () -> (list = main.findViewById(R.id.message_list)) != null && list.getChildCount() > 0);
    }

    private String text(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private int rows() {
        // Before the page sets an adapter, the list counts as empty.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The rows the list's notifications add up to, as RecyclerView counts them. */
    private static class NotifiedRows extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> adapter;
        int rows;

        NotifiedRows(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            rows = adapter.getItemCount();
            adapter.registerAdapterDataObserver(this);
        }

        @Override
        public void onChanged() {
            rows = adapter.getItemCount();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            rows += itemCount;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            rows -= itemCount;
        }
    }

    @Test
    public void listsTheStoredMessagesAndLoadsMoreAtTheEnd() throws Exception {
        long front = saveDevice("AAA-123456-TOSEE", "Front door", 1, -1).id;
        long back = saveDevice("BBB-222222-TOSEE", "Back door", 1, -1).id;
        message(back, "Missed call", "", "20240105090000");
        // Front gets 27 messages, timestamps 20240105100010 to 20240105100036, so 28 are stored in
        // all, with back's 09:00 message the oldest.
        for (int i = 10; i < 37; i++) message(front, "Motion detection", "", "202401051000" + i);
        openMessages();
        // the store orders by pushTs ascending and the list keeps that order: the oldest first
        assertEquals(26, rows()); // a page of 25 and the footer
        assertEquals("Back door", text(0, R.id.message_dev_name));
        assertEquals("Missed call", text(0, R.id.message_type));
        // The stored timestamp shown reformatted as date and time.
        assertEquals("2024-01-05 09:00:00", text(0, R.id.message_date));
        assertEquals("Front door", text(1, R.id.message_dev_name));
        assertEquals("Motion detection", text(1, R.id.message_type));

        NotifiedRows notified = new NotifiedRows(list.getAdapter());
        // Scrolling far past the end brings the footer into view, which starts loading the next
        // page.
        list.scrollBy(0, 100000);
        // the page is read on the load thread but reaches the list only on the main thread
        Thread.sleep(1000);
        assertEquals(26, rows());
        // 28 messages minus the 25 shown leaves 3, so 28 rows plus the footer makes 29.
        TestSupport.waitFor("the next page", () -> rows() == 29);
        // The notifications must account for the same 29, for example 3 rows inserted onto the 26
        // counted at registration.
        assertEquals(29, notified.rows);

        // SwipeRefreshLayout exposes no getter for its listener, so reflection reads the private
        // mListener and calls onRefresh as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.message_swipe))).onRefresh();
        // A refresh reloads from the first page: 25 messages plus the footer, 26 rows.
        TestSupport.waitFor("the list from its first page", () -> rows() == 26);
    }

    @Test
    public void aMessageWithARecordingOpensTheSdCardScreen() {
        long front = saveDevice("AAA-123456-TOSEE", "Front door", 1, -1).id;
        message(front, "Online", "", "20240105090000");
        message(front, "Motion detection", "rec-7", "20240105100000");
        openMessages();
        // The older "Online" message has an empty recording id, so its play button is hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.message_video_play).getVisibility());

        // Row 1 carries rec-7; the screen must get that id, TYPE 2, ISFROMMESSAGE true and the
        // whole sending device.
        list.getChildAt(1).findViewById(R.id.message_video_play).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CloudVideoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("rec-7", intent.getStringExtra("PUSHMESSAGE"));
        assertEquals(2, intent.getIntExtra("TYPE", -1));
        assertTrue(intent.getBooleanExtra("ISFROMMESSAGE", false));
        assertEquals("AAA-123456-TOSEE", ((Device) intent.getSerializableExtra("DEVICE")).devCode);
    }

    @Test
    public void chooseSelectAllAndDeleteRemoveMessages() {
        long front = saveDevice("AAA-123456-TOSEE", "Front door", 1, -1).id;
        message(front, "Online", "", "20240105090000");
        message(front, "Missed call", "", "20240105100000");
        message(front, "Answered call", "", "20240105110000");
        openMessages();

        click(main, R.id.tool_choose);
        // Row 1 is "Missed call", the middle of the three by timestamp.
        list.getChildAt(1).findViewById(R.id.message_check).performClick();
        assertEquals("Selected: 1", TestSupport.text(main, R.id.tool_delete_text));
        click(main, R.id.tool_delete_btn);
        confirm();
        // Two messages left plus the footer make 3 rows.
        TestSupport.waitFor("the message removed", () -> rows() == 3);
        assertEquals(2, DeviceDbManager.getInstance().getPushMessages(0).size());
        assertEquals("Online", DeviceDbManager.getInstance().getPushMessages(0).get(0).pushType);
        assertEquals("Answered call", DeviceDbManager.getInstance().getPushMessages(0).get(1).pushType);

        click(main, R.id.tool_choose);
        click(main, R.id.tool_select_all);
        TestSupport.waitFor("all chosen", () -> "Selected: 2".equals(TestSupport.text(main, R.id.tool_delete_text)));
        // The observer is registered just before the second delete, when the list holds 3 rows.
        NotifiedRows notified = new NotifiedRows(list.getAdapter());
        click(main, R.id.tool_delete_btn);
        confirm();
        // Read right after confirm returns, before any wait: all 3 rows, the footer included, must
        // already be notified as removed.
        assertEquals(0, notified.rows);
        TestSupport.waitFor("the empty list", () -> main.findViewById(R.id.message_no_data).getVisibility() == View.VISIBLE);
        assertEquals(0, DeviceDbManager.getInstance().getPushMessages(0).size());
    }
}
