/*
 * Drives MainActivity from launch: the device list is the first page, each drawer entry shows its
 * fragment under its title, the "+" popup starts both add-device screens, and back must be pressed
 * twice to leave. openPage finds the shown fragment by using its class name as the fragment tag,
 * so it depends on MainActivity adding pages under that tag. Select mode, entered with
 * tool_choose, must end whenever a page is picked, whether the same page or another.
 */
package com.welleren.smarthome.index;

import android.Manifest;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.file.FileFragment;
import com.welleren.smarthome.help.HelpFragment;
import com.welleren.smarthome.message.MessageFragment;
import com.welleren.smarthome.mian.DeviceFragment;
import com.welleren.smarthome.mian.config.ConfigActivity_1;
import com.welleren.smarthome.mian.scan.CaptureActivity;
import com.welleren.smarthome.setup.SetUpFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String title() {
        return TestSupport.text(activity, R.id.tool_title);
    }

    private void openPage(int navId, String title, Class<?> page) {
        TestSupport.tapDrawer(activity, navId);
        assertEquals(title, title());
        // A missing tag gives a null fragment here and the test fails with an exception rather
        // than an assertion message.
        View shown = activity.getSupportFragmentManager().findFragmentByTag(page.getName()).getView();
        assertTrue(page.getSimpleName(), shown.isShown());
    }

    /**
     * Out of select mode the menu and choose buttons show while the cancel button and delete panel
     * are gone.
     */
    private void assertToolbarOutOfSelectMode() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_menu).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tool_choose).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tool_cancel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tool_delete_panel).getVisibility());
    }

    @Test
    public void startsOnTheDeviceListAndTheDrawerOpensEachPage() {
        // With no devices saved, the device page counts as loaded once its empty view is shown.
        TestSupport.waitFor("device list", () -> activity.findViewById(R.id.main_no_data).isShown());
        assertEquals("Devices", title());

        openPage(R.id.nav_message, "Messages", MessageFragment.class);
        // a page picked in select mode, the same one or another, leaves select mode
        TestSupport.click(activity, R.id.tool_choose);
        // Picking the page already shown, while in select mode, must still leave select mode.
        openPage(R.id.nav_message, "Messages", MessageFragment.class);
        assertToolbarOutOfSelectMode();
        // Select mode is entered again so switching to a different page is checked too.
        TestSupport.click(activity, R.id.tool_choose);
        Application app = RuntimeEnvironment.getApplication();
        // The storage permission is granted up front so opening the file page does not wait on a
        // permission answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPage(R.id.nav_file, "Files", FileFragment.class);
        assertToolbarOutOfSelectMode();
        openPage(R.id.nav_help, "Help", HelpFragment.class);
        openPage(R.id.nav_set, "Settings", SetUpFragment.class);
        openPage(R.id.nav_main, "Devices", DeviceFragment.class);
    }

    private void tapAddMenuRow(int row, String text) {
        TestSupport.click(activity, R.id.tool_add);
        // The popup is taken from Robolectric's record of the latest PopupWindow, since the
        // activity holds no reference the test can reach.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView rows = popup.getContentView().findViewById(R.id.trm_recyclerview);
        // getChildAt indexes laid-out children, so this needs both menu rows to be on screen.
        View item = rows.getChildAt(row);
        assertEquals(text, ((TextView) item.findViewById(R.id.trm_menu_item_text)).getText().toString());
        item.performClick();
    }

    @Test
    public void thePlusMenuOpensBothWaysToAddADevice() {
        tapAddMenuRow(0, "Add device");
        assertEquals(ConfigActivity_1.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Camera permission is granted before the scan row so the tap starts CaptureActivity
        // directly; the add row started its screen with no permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapAddMenuRow(1, "Scan QR code");
        assertEquals(CaptureActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backTwiceLeaves() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the toast; the task stays in front.
        activity.dispatchKeyEvent(back);
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // A second press, with no time advanced since the first, moves the task to the back.
        activity.dispatchKeyEvent(back);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
