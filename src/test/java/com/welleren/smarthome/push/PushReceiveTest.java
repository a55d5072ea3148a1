/*
 * Robolectric tests of receiving a push. Each test starts MainActivity, then delivers a message in
 * one of two ways: through DPS_API after the Firebase token is forced to null, or as a
 * MESSAGING_EVENT intent to the service the manifest registers. It then checks the stored
 * PushMessage rows, the posted notifications and the unread dot. setUp resets the process and
 * saves one device under DID. tearDown restores the token and destroys any DPS service, so neither
 * the static dps field nor a null token carries into the next test. RingScreenTest reuses
 * startOnTheDpsChannel, push, deliver and stopDps.
 */
package com.welleren.smarthome.push;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Switch;

import com.dps.ppcs_api.DPS_API;
import com.dps.ppcs_api.DPS_Service;
import com.google.firebase.iid.FirebaseInstanceId;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.PushMessage;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: a push delivered on the fallback (DPS) channel or over Firebase is stored once, notified and raises the unread dot. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiveTest {
    static final String DID = "AAA-123456-TOSEE";
    /**
     * Set only by startOnTheDpsChannel and cleared by stopDps. It is static so RingScreenTest's
     * tearDown can destroy the same service.
     */
    static ServiceController<DPS_Service> dps;

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.saveDevice(DID, "Front door", 1, -1);
    }

    @After
    public void tearDown() {
        stopDps();
    }

    static void stopDps() {
        // Puts a non-null token back, so the next test starts with a token unless it clears it
        // again.
        FirebaseInstanceId.setTokenForTest("token-of-this-install");
        if (dps != null) dps.destroy();
        dps = null;
    }

    /** Starts the app with no Firebase token and runs the DPS service it starts, as the system would. */
    static MainActivity startOnTheDpsChannel() {
        // Cleared before the activity is built, so the app's start sees no token.
        FirebaseInstanceId.setTokenForTest(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the DPS service start", () -> {
            // Each check first runs a second of main-looper time, then drains every recorded
            // service start. Starts of services other than DPS_Service are dropped from the queue.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
                if (i.getComponent().getClassName().equals(DPS_Service.class.getName())) return true;
            return false;
        });
        // Robolectric only records startService calls and runs nothing, so the test creates
        // DPS_Service itself once its start has been seen.
        dps = Robolectric.buildService(DPS_Service.class).create();
        return main;
    }

    static String push(int mode, long ts, String recid) {
        // Builds the push JSON. For example, push(2, 1700000000L, "rec-1") gives
        // {"id":"AAA-123456-TOSEE","mode":2,"ts":1700000000,"recid":"rec-1"}. Per the assertions,
        // mode 2 is stored as "Motion detection" and mode 1 is a ring.
        return "{\"id\":\"" + DID + "\",\"mode\":" + mode + ",\"ts\":" + ts + ",\"recid\":\"" + recid + "\"}";
    }

    /** Delivers as the push server does, once the app's DPS subscription is in place. */
    static void deliver(String message) {
        // The waited-for condition is DPS_API.deliver's own boolean result, so this needs the DPS
        // service from startOnTheDpsChannel to be running.
        TestSupport.waitFor("the push handed over", () -> DPS_API.deliver(DID, message));
    }

    static int notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Counts every notification posted since the process reset, not just new ones.
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void aPushIsStoredOnceNotifiedAndRaisesTheUnreadDot() {
        MainActivity main = startOnTheDpsChannel();
        deliver(push(2, 1700000000L, "rec-1"));
        // The row is read right after deliver returns, so the app must store the message within
        // the delivery.
        List<PushMessage> stored = DeviceDbManager.getInstance().getPushMessages(0);
        assertEquals(1, stored.size());
        assertEquals("Motion detection", stored.get(0).pushType);
        assertEquals(DID, stored.get(0).getDevice().devCode);
        assertEquals(1, notifications());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool_red_point).getVisibility());

        // Same id, ts and recid as the first push. Both counts stay at 1, so a repeated push is
        // neither stored nor notified again.
        deliver(push(2, 1700000000L, "rec-1")); // the same push again
        assertEquals(1, DeviceDbManager.getInstance().getPushMessages(0).size());
        assertEquals(1, notifications());
    }

    @Test
    public void withATokenARingComesOverFirebase() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // delivered as Play services does: to the service the manifest registers for the action
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(main.getPackageName())
                .putExtra("id", DID).putExtra("mode", "1").putExtra("ts", "1700000100").putExtra("recid", "rec-2");
        // Resolving the action finds whatever service the manifest registers, so the test names no
        // class. A null ResolveInfo would throw on the next line.
        ResolveInfo service = main.getPackageManager().resolveService(event, 0);
        // Nothing dispatches the intent in Robolectric, so the service is built with the event and
        // its onStartCommand is run directly.
        Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), event).create().startCommand(0, 1);

        assertEquals(1, DeviceDbManager.getInstance().getPushMessages(0).size());
        assertEquals(1, notifications());
        // A mode "1" push is a ring, and it also starts PushMessageActivity from MainActivity.
        assertEquals(PushMessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withPushMessagesSwitchedOffAPushIsStoredWithoutANotification() {
        MainActivity main = startOnTheDpsChannel();
        // The push switch is turned off on the settings page before any push arrives.
        TestSupport.tapDrawer(main, R.id.nav_set);
        Switch pushSwitch = main.findViewById(R.id.setup_push_message);
        pushSwitch.performClick();
        assertFalse(pushSwitch.isChecked());

        deliver(push(1, 1700000200L, "")); // a ring, too, opens nothing
        assertEquals(1, DeviceDbManager.getInstance().getPushMessages(0).size());
        // With the switch off, the push is still stored and the dot still shows, but nothing is
        // posted and no ring screen starts.
        assertEquals(0, notifications());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tool_red_point).getVisibility());
    }
}
