/*
 * Checks two prompts MainActivity shows: the one-time tip over "+", and, after a device is added,
 * one alert for each auto-start screen the package manager resolves, each offering to open that
 * screen. addDevice runs ConfigActivity_5 to its button and returns the intent it starts, so
 * MainActivity opens as it would after setup. prompts keeps showing dialogs in the order shown, so
 * the last is the top one. openTopScreenAndAnswer opens that screen for a result, returns
 * cancelled and answers the "Notice" question that follows; the answer is remembered by later
 * MainActivity instances within the same test.
 */
package com.welleren.smarthome.index;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.mian.config.ConfigActivity_5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The first-run hint on "+" and the auto-start prompts MainActivity shows after a device is added. */
@RunWith(RobolectricTestRunner.class)
public class StartPromptsTest {
    /**
     * Two settings screens that tests register with the shadow package manager so MainActivity
     * finds them.
     */
    private static final ComponentName VIVO = new ComponentName("com.vivo.abe", "com.vivo.applicationbehaviorengine.ui.ExcessivePowerManagerActivity");
    private static final ComponentName COLOROS = new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");

    @Before
    public void setUp() {
        TestSupport.resetProcess();
    }

    private static MainActivity start(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Idling the main looper lets prompts posted after setup appear before the test reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The last setup screen after a device was added: its button opens MainActivity. */
    private static Intent addDevice() {
        // A device with no nickname, type 1 and sid -1, that is, not under a relay.
        Device device = TestSupport.device("AAA-123456-TEST", null, 1, -1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfigActivity_5.class).putExtra("DEVICE", device);
        ConfigActivity_5 config = Robolectric.buildActivity(ConfigActivity_5.class, intent).setup().get();
        config.findViewById(R.id.config_5_btn).performClick();
        return shadowOf(config).getNextStartedActivity();
    }

    private static List<AlertDialog> prompts() {
        List<AlertDialog> showing = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog ever shown, dismissed ones included, so only those
            // still showing are kept; the cast expects every one to be an AlertDialog.
            if (dialog.isShowing()) showing.add((AlertDialog) dialog);
        }
        return showing;
    }

    private static List<String> promptTitles() {
        List<String> titles = new ArrayList<>();
        for (AlertDialog dialog : prompts()) titles.add(String.valueOf(shadowOf(dialog).getTitle()));
        return titles;
    }

    /** Taps "Open settings" on the top prompt, comes back from that screen and answers "is it on?". */
    private static void openTopScreenAndAnswer(MainActivity main, ComponentName screen, int answer) {
        List<AlertDialog> shown = prompts();
        shown.get(shown.size() - 1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(screen, opened.intent.getComponent());
        // Delivering the result below through the same intent returns it to MainActivity under
        // this request code.
        assertEquals(4369, opened.requestCode);
        // Coming back cancelled with no data is how the settings screen returns; MainActivity then
        // asks "Notice", whose buttons record whether auto-start was turned on.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        shown = prompts();
        AlertDialog isItOn = shown.get(shown.size() - 1);
        assertEquals("Notice", String.valueOf(shadowOf(isItOn).getTitle()));
        isItOn.getButton(answer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHintOnPlusShowsOnTheFirstStartOnly() {
        MainActivity first = start(null);
        // The tip is looked up from the window's decor view, where it is attached, not from the
        // content view.
        View gotIt = first.getWindow().getDecorView().findViewById(R.id.main_tips_btn);
        assertNotNull(gotIt);
        gotIt.performClick();
        assertNull(first.getWindow().getDecorView().findViewById(R.id.main_tips_btn));

        // A second start in the same process must not show the tip again, so dismissing it was
        // stored.
        MainActivity second = start(null);
        assertNull(second.getWindow().getDecorView().findViewById(R.id.main_tips_btn));
    }

    @Test
    public void afterADeviceIsAddedEachAutoStartScreenThePhoneHasIsOffered() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(COLOROS);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(VIVO);
        start(null);
        // With both screens present but no device just added, no prompt shows.
        assertEquals(Collections.emptyList(), promptTitles());

        MainActivity main = start(addDevice());
        // One prompt per resolved screen; "Important", shown last, is on top and opens VIVO.
        assertEquals(Arrays.asList("Important(1)", "Important"), promptTitles());
        openTopScreenAndAnswer(main, VIVO, DialogInterface.BUTTON_NEGATIVE);
        // Answering no still dismisses that prompt for now, leaving only "Important(1)".
        assertEquals(Collections.singletonList("Important(1)"), promptTitles());
    }

    @Test
    public void theAnswerIsRemembered() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(VIVO);
        MainActivity main = start(addDevice());
        openTopScreenAndAnswer(main, VIVO, DialogInterface.BUTTON_NEGATIVE);

        // After a "no" the VIVO prompt returns on the next add; after a "yes" it never does.
        main = start(addDevice());
        assertEquals(Collections.singletonList("Important"), promptTitles());
        openTopScreenAndAnswer(main, VIVO, DialogInterface.BUTTON_POSITIVE);

        start(addDevice());
        assertEquals(Collections.emptyList(), promptTitles());
    }
}
