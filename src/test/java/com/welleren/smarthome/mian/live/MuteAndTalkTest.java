/*
 * Drives the live view's sound and talk buttons through LiveRun.watch. It checks the results at
 * both ends: the phone's music volume and the button icons, and the bytes NativePlayer counts as
 * spoken to the bell. Each test starts from a reset process on Wi-Fi with a plain bell. tearDown
 * loads an empty configuration, so no session outlives the test.
 */
package com.welleren.smarthome.mian.live;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.widget.ImageView;

import com.bellaLio.NativePlayer;
import com.welleren.smarthome.R;
import com.welleren.smarthome.ShadowRgb565Bitmap;
import com.welleren.smarthome.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.welleren.smarthome.TestSupport.click;
import static com.welleren.smarthome.mian.live.LiveRun.DID;
import static com.welleren.smarthome.mian.live.LiveRun.devices;
import static com.welleren.smarthome.mian.live.LiveRun.icon;
import static com.welleren.smarthome.mian.live.LiveRun.watch;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2 and 3: the live sound on and off, and talking to the bell. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRgb565Bitmap.class)
public class MuteAndTalkTest {

    @Before
    public void setUp() {
        TestSupport.resetProcess();
        TestSupport.onWifi();
        devices("", null);
    }

    @After
    public void tearDown() {
        NativePlayer.load("{}");
    }

    @Test
    public void mutesAndRestoresTheSound() {
        LivePlayerActivity live = watch().get();
        AudioManager audio = (AudioManager) live.getSystemService(Context.AUDIO_SERVICE);
        // A known non-zero volume lets the test check that unmuting brings back exactly 6 and not
        // some other level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        ImageView sound = live.findViewById(R.id.video_audio);

        click(sound);
        // The first click drops the music stream to 0; the second must give back the 6 it had
        // before.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.voice_close, icon(sound));
        click(sound);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.voice, icon(sound));
    }

    @Test
    public void talksIn640ByteFramesUnlessAnotherPhoneTalks() {
        LivePlayerActivity live = watch().get();
        // Talking needs the microphone permission, granted here after the live view is open and
        // before the first click on talk.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ImageView talk = live.findViewById(R.id.iv_talk);
        NativePlayer.Dev bell = NativePlayer.getDevice(DID);

        click(talk);
        // Talk audio reaches the bell asynchronously, so the count is polled and not read at once.
        TestSupport.waitFor("talk audio at the bell", () -> bell.speakBytes > 0);
        assertEquals(R.drawable.play_talk_sel, icon(talk));
        click(talk);
        assertEquals(R.drawable.live_talk_selector, icon(talk));
        // Sent audio must come in whole 640-byte frames: 3200 bytes, five frames, passes, while
        // 3000 would fail.
        assertEquals(0, bell.speakBytes % 640);

        // the intercom is free again, and another phone takes it
        assertEquals(0, NativePlayer.startPlay(LiveRun.otherPhone(), 2));
        // The other phone's startPlay of type 2 must return 0, so this click is refused with a
        // toast and the talk icon stays idle.
        click(talk);
        assertEquals(live.getString(R.string.speak_error_many_prople), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.live_talk_selector, icon(talk));
    }
}
