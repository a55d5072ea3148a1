/*
 * Robolectric tests of the ring screen. setUp starts MainActivity on the DPS channel through
 * PushReceiveTest's helpers. ring delivers a mode 1 push and builds the PushMessageActivity the
 * app asked to start. The tests check vibration, the keyguard and the countdown, and the stored
 * pushType after answering, declining, timing out, pressing back or tapping the notification. That
 * type is either "Answered call" or "Missed call". tearDown stops the DPS service through
 * PushReceiveTest.stopDps, which also restores the Firebase token.
 */
package com.welleren.smarthome.push;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.live.LivePlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static com.welleren.smarthome.TestSupport.text;
import static com.welleren.smarthome.push.PushReceiveTest.DID;
import static com.welleren.smarthome.push.PushReceiveTest.deliver;
import static com.welleren.smarthome.push.PushReceiveTest.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: a ring push opens the ring screen; answering it, or tapping the call notification, opens live view. */
@RunWith(RobolectricTestRunner.class)
public class RingScreenTest {
    private MainActivity main;
    /**
     * Controller of the latest ring screen, kept so a test can drive it through destroy.
     */
    private ActivityController<PushMessageActivity> shown;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.saveDevice(DID, "Front door", 1, -1);
        main = PushReceiveTest.startOnTheDpsChannel();
    }

    @After
    public void tearDown() {
        PushReceiveTest.stopDps();
    }

    /** Delivers a ring and opens the screen the app starts for it. */
    private PushMessageActivity ring(long ts) {
        // recid comes from ts; for example, ts 1700000300 gives "rec-1700000300". So each ring is
        // a distinct push and is not dropped as a repeat.
        deliver(push(1, ts, "rec-" + ts));
        // Robolectric records the start from MainActivity but launches nothing, so the activity is
        // built here from that intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PushMessageActivity.class.getName(), intent.getComponent().getClassName());
        shown = Robolectric.buildActivity(PushMessageActivity.class, intent).setup();
        return shown.get();
    }

    private static String storedType() {
        // Reads the first stored row. The tests that call this store a single ring.
        return DeviceDbManager.getInstance().getPushMessages(0).get(0).pushType;
    }

    private static Vibrator vibrator() {
        return (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static boolean keyguardEnabled() {
        KeyguardManager km = (KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Reads the enabled state through a fresh lock from the shadow manager. The tests expect
        // false while a ring screen is up and true after it is destroyed.
        return shadowOf(km.newKeyguardLock("test")).isEnabled();
    }

    private static void assertLiveViewOf(Intent intent) {
        assertEquals(LivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(DID, ((Device) intent.getSerializableExtra("DEVICE")).devCode);
        // The default given is true, so this passes only when MISNORECEIVER is present and false.
        assertFalse(intent.getBooleanExtra("MISNORECEIVER", true));
    }

    @Test
    public void aRingOpensTheRingScreenAndAnswerOpensLiveView() {
        PushMessageActivity screen = ring(1700000300L);
        assertEquals("Front door", text(screen, R.id.tv_dev_name));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertFalse(keyguardEnabled());
        // One second of looper time brings the timer to "00:09", which matches a ten-second
        // countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:09", text(screen, R.id.tv_timer));

        // Answering starts live view for DID, finishes the screen, stops the vibration and leaves
        // the stored type as "Answered call".
        screen.findViewById(R.id.btn_answer).performClick();
        assertLiveViewOf(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertEquals("Answered call", storedType());
        // the lock screen is back once the ring screen is gone
        shown.pause().stop().destroy();
        assertTrue(keyguardEnabled());
    }

    @Test
    public void declineTimeOutAndBackLeaveAMissedCall() {
        PushMessageActivity declined = ring(1700000400L);
        declined.findViewById(R.id.btn_hang_up).performClick();
        assertTrue(declined.isFinishing());
        assertFalse(shadowOf(vibrator()).isVibrating());

        PushMessageActivity timedOut = ring(1700000500L);
        // Still up after nine seconds and finished after two more, so the time-out falls after
        // nine and by eleven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(timedOut.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(timedOut.isFinishing());

        PushMessageActivity backed = ring(1700000600L);
        // Called directly, since no key event is sent through Robolectric here.
        backed.onBackPressed();
        assertTrue(backed.isFinishing());

        for (PushMessage message : DeviceDbManager.getInstance().getPushMessages(0))
            assertEquals("Missed call", message.pushType);
        // Three rings give three rows: each ring has its own ts and recid, and all end as "Missed
        // call".
        assertEquals(3, DeviceDbManager.getInstance().getPushMessages(0).size());
    }

    @Test
    public void tappingTheCallNotificationAnswersAndOpensLiveView() throws Exception {
        PushMessageActivity screen = ring(1700000700L);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        // Sends the notification's PendingIntent as a tap would. Idling the looper then runs the
        // work it posts.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        // Live view is started from the application context, not the ring screen, so the
        // application's shadow holds that start.
        assertLiveViewOf(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(screen.isFinishing());
        assertEquals("Answered call", storedType());
    }
}
