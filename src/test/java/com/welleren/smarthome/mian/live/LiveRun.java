/*
 * Shared steps for the live-view tests, built on NativePlayer and the device list. devices
 * configures a bell, and an optional relay, and stores one device; main opens the list; tap clicks
 * a picture and builds LivePlayerActivity from the intent that click started; watch chains these
 * and waits until a rate shows. Tests call devices before main, so the bell exists when the list
 * opens. otherPhone adds a second logged-in client on the same bell, and icon reads which drawable
 * resource an ImageView shows.
 */
package com.welleren.smarthome.mian.live;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.index.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.welleren.smarthome.TestSupport.text;
import static org.robolectric.Shadows.shadowOf;

/** The live view as the user reaches it: the device list, then a tap on the bell's picture. */
public final class LiveRun {
    /**
     * The bell's device id; tests look the bell up by it in NativePlayer and in the device store.
     */
    public static final String DID = "AAA-123456-TOSEE";
    static final String RELAY = "RLY-000001-TOSEE";

    private LiveRun() {
    }

    /** Names the run's bell (and relay, when given) with extra settings, and stores the listed one. */
    public static void devices(String bell, String relay) {
        // The bell and relay strings are pasted straight into the JSON objects, so callers pass
        // either empty text or fragments that start with a comma, such as ",\"kbps\":96". The bell
        // entry always carries type 1 and admin password 123456.
        NativePlayer.load("{\"tick_ms\":50,\"devices\":[{\"did\":\"" + DID + "\",\"type\":1,\"admin\":\"123456\"" + bell + "}"
                + (relay == null ? "" : ",{\"did\":\"" + RELAY + "\",\"type\":3" + relay + "}") + "]}");
        // With a relay, only the relay is stored, as type 3; otherwise the bell itself is stored
        // as type 1.
        TestSupport.saveDevice(relay == null ? DID : RELAY, "Door", relay == null ? 1 : 3, -1);
    }

    public static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.deviceList(main);
        return main;
    }

    /** Taps the picture in the list and starts the screen the tap asks for. */
    public static ActivityController<LivePlayerActivity> tap(MainActivity main, int picture) {
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        TestSupport.waitFor("picture", () -> list.findViewById(picture) != null);
        list.findViewById(picture).performClick();
        // The click only asks for the screen to start, so the intent is taken from the shadow and
        // the activity is built from it here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
    }

    /** Opens the bell's live view and waits until its picture and rate show. */
    public static ActivityController<LivePlayerActivity> watch() {
        ActivityController<LivePlayerActivity> live = tap(main(), R.id.device_image);
        // The pattern needs a non-zero first digit, so "0.0 K/s" from a stalled stream does not
        // end the wait.
        TestSupport.waitFor("live", () -> text(live.get(), R.id.kbps).matches("[1-9].* K/s"));
        return live;
    }

    /** Another phone, logged in to the bell as "bob"; returns its handle on the stand-in. */
    public static int otherPhone() {
        // The extra user must be on the bell before this second client logs in with it.
        NativePlayer.getDevice(DID).users.put("other", "bob");
        int h = NativePlayer.createPlayer(null, 1);
        NativePlayer.connectPlayer(h, DID);
        NativePlayer.login(h, "other", "1.0.0", "other");
        return h;
    }

    static int icon(ImageView view) {
        // Compares by resource id, taken from the resource the shadow records the drawable was
        // created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
