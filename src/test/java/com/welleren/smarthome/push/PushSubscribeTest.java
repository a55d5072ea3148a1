/*
 * Robolectric tests of push subscription bookkeeping. With a Firebase token kept in prefs, the app
 * adds the token to each device's "<did>:0" entry in NDT_API's subscription map. It records the
 * subscribe time under "<did>fcm,0". Adding a device subscribes it; deleting one removes its token
 * and zeroes its time. setUp names one subscribe server in the p2p.settings property and empties
 * NDT's state. tearDown clears that property and restores the token. Without a token the DPS
 * channel and its services start instead, and nothing is subscribed through NDT.
 */
package com.welleren.smarthome.push;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.dps.ppcs_api.DPS_API;
import com.dps.ppcs_api.DPS_Service;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ndt.ppcs_api.NDT_API;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.daemon.jni_daemon.Service1;
import com.welleren.smarthome.index.MainActivity;
import com.welleren.smarthome.mian.config.ConfigActivity_5;
import com.welleren.smarthome.util.PrefsUtil;

import net.grandcentrix.tray.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.TestSupport.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: each device's push channel is subscribed at start, after adding and after deleting a device. */
@RunWith(RobolectricTestRunner.class)
public class PushSubscribeTest {
    static final String DID = "AAA-123456-TOSEE";

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        // the push servers: a query server and one subscribe server, the last (and only) one of its reply
        System.setProperty("p2p.settings", "{\"push\":[{\"aes\":\"YOUR_AES_KEY_SE\",\"query\":[\"YOUR_DEVICE_ID_A1\"],"
                + "\"subs\":[\"SUBS-SE-1\"]}]}");
        // Deinitialising and clearing the map drop what an earlier test left, so every token seen
        // later comes from this test's app.
        NDT_API.NDT_PPCS_DeInitialize();
        NDT_API.subscriptions().clear();
        TestSupport.saveDevice(DID, "Front door", 1, -1);
    }

    @After
    public void tearDown() {
        System.clearProperty("p2p.settings");
        FirebaseInstanceId.setTokenForTest("token-of-this-install");
    }

    /**
     * A device never subscribed has no entry. The empty set lets the waits call contains and
     * isEmpty without a null check.
     */
    private static Set<String> tokens(String entry) {
        Set<String> tokens = NDT_API.subscriptions().get(entry);
        return tokens == null ? Collections.<String>emptySet() : tokens;
    }

    @Test
    public void subscribesAtStartAfterAddingAndUnsubscribesAfterDeleting() {
        PrefsUtil.putString("FCM_TOKEN", "tok-1"); // kept by an earlier start
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the subscription at start", () -> tokens(DID + ":0").contains("tok-1"));
        // The kept value is a time in seconds, as the next test writes it. The delete step expects
        // it back at 0.
        TestSupport.waitFor("its time kept", () -> PrefsUtil.getLong(DID + "fcm,0") > 0);

        Device added = TestSupport.device("BBB-222222-TOSEE", null, 1, -1);
        // The added device reaches ConfigActivity_5 as its DEVICE extra, and clicking config_5_btn
        // is what leads to its subscription.
        ConfigActivity_5 config = Robolectric.buildActivity(ConfigActivity_5.class,
                new Intent(main, ConfigActivity_5.class).putExtra("DEVICE", added)).setup().get();
        config.findViewById(R.id.config_5_btn).performClick();
        TestSupport.waitFor("the added device's subscription", () -> tokens("BBB-222222-TOSEE:0").contains("tok-1"));

        RecyclerView list = main.findViewById(R.id.rv_device_list);
        // Row 0 is DID, the device saved before the add. The assertions below show it is the one
        // deleted.
        click(list.getChildAt(0).findViewById(R.id.device_delete));
        confirm();
        TestSupport.waitFor("the deleted device's unsubscription", () -> tokens(DID + ":0").isEmpty());
        assertEquals(0, PrefsUtil.getLong(DID + "fcm,0"));
        // The other device's subscription must survive the delete.
        assertTrue(tokens("BBB-222222-TOSEE:0").contains("tok-1"));
    }

    @Test
    public void atStartTheCheckKeepsWhatTheServerHoldsAndRenewsWhatItLost() {
        PrefsUtil.putString("FCM_TOKEN", "tok-1");
        TestSupport.saveDevice("CCC-333333-TOSEE", null, 1, -1);
        // A day ago in epoch seconds. For example, now = 1700086400 gives 1700000000. Both devices
        // look subscribed since then.
        long dayAgo = System.currentTimeMillis() / 1000 - 24 * 3600; // both subscribed a day ago
        PrefsUtil.putLong(DID + "fcm,0", dayAgo);
        PrefsUtil.putLong("CCC-333333-TOSEEfcm,0", dayAgo);
        // Only DID's token is on the server map, so CCC's subscription counts as lost.
        NDT_API.subscriptions().put(DID + ":0", new HashSet<>(Collections.singleton("tok-1")));

        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the lost subscription renewed", () -> tokens("CCC-333333-TOSEE:0").contains("tok-1"));
        // CCC's time moves past dayAgo with the renewal. DID's stays exactly at dayAgo, so a
        // subscription the server still holds is not redone.
        assertTrue(PrefsUtil.getLong("CCC-333333-TOSEEfcm,0") > dayAgo);
        assertEquals(dayAgo, PrefsUtil.getLong(DID + "fcm,0"));
    }

    @Test
    public void withoutATokenTheDpsChannelAndItsServicesStart() {
        FirebaseInstanceId.setTokenForTest(null);
        // The wait below takes a DPS_UnSubscribe result of 0 as the app's DPS subscription. This
        // call removes any leftover, so only this start can meet that wait.
        DPS_API.DPS_UnSubscribe(DID, 0); // none left by an earlier test
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ; // those the App starts
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor("the token request and the DPS start", () -> {
            // Each check advances the main looper a second before testing the DPS subscription.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return DPS_API.DPS_UnSubscribe(DID, 0) == 0;
        });
        // ISFCMOK is read through Tray's AppPreferences with a default of true, so false must have
        // been written by this start.
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).getBoolean("ISFCMOK", true));
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            started.add(i.getComponent().getClassName());
        assertTrue(started.contains(DPS_Service.class.getName()));
        assertTrue(started.contains(Service1.class.getName()));
        // On the DPS channel no NDT subscription is made at all.
        assertTrue(NDT_API.subscriptions().isEmpty());
    }
}
