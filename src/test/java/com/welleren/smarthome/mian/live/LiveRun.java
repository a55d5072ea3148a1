package com.welleren.smarthome.mian.live;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.TestSupport;
import com.welleren.smarthome.bean.Device;
import com.welleren.smarthome.greendao.DeviceDbManager;
import com.welleren.smarthome.index.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.robolectric.Shadows.shadowOf;

/** The live view as the user reaches it: the device list, then a tap on the bell's picture. */
final class LiveRun {
    static final String DID = "AAA-123456-TOSEE";
    static final String RELAY = "RLY-000001-TOSEE";

    private LiveRun() {
    }

    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Names the run's bell (and relay, when given) with extra settings, and stores the listed one. */
    static void devices(String bell, String relay) {
        NativePlayer.load("{\"tick_ms\":50,\"devices\":[{\"did\":\"" + DID + "\",\"type\":1,\"admin\":\"123456\"" + bell + "}"
                + (relay == null ? "" : ",{\"did\":\"" + RELAY + "\",\"type\":3" + relay + "}") + "]}");
        Device d = new Device();
        d.devCode = relay == null ? DID : RELAY;
        d.devNickName = "Door";
        d.devType = relay == null ? 1 : 3;
        d.sid = -1L;
        DeviceDbManager.getInstance().saveDevice(d);
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        TestSupport.waitFor("device list", () -> list.getChildCount() > 0);
        return main;
    }

    /** Taps the picture in the list and starts the screen the tap asks for. */
    static ActivityController<LivePlayerActivity> tap(MainActivity main, int picture) {
        RecyclerView list = main.findViewById(R.id.rv_device_list);
        TestSupport.waitFor("picture", () -> list.findViewById(picture) != null);
        list.findViewById(picture).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
    }

    /** Opens the bell's live view and waits until its picture and rate show. */
    static ActivityController<LivePlayerActivity> watch() {
        ActivityController<LivePlayerActivity> live = tap(main(), R.id.device_image);
        TestSupport.waitFor("live", () -> text(live.get(), R.id.kbps).matches("[1-9].* K/s"));
        return live;
    }

    /** Another phone, logged in to the bell as "bob"; returns its handle on the stand-in. */
    static int otherPhone() {
        NativePlayer.getDevice(DID).users.put("other", "bob");
        int h = NativePlayer.createPlayer(null, 1);
        NativePlayer.connectPlayer(h, DID);
        NativePlayer.login(h, "other", "1.0.0", "other");
        return h;
    }

    /** A tap, then the main looper runs (the click listeners take the next tap only after that). */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
