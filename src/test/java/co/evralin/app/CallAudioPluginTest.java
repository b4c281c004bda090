/*
 * Checks the CallAudio plugin against Robolectric's audio manager. The phone helper registers
 * communication devices of the given types, and then start, setSpeaker and stop are called through
 * the web app. One test follows the full cycle, including the mode, audio focus and volume stream
 * that stop must restore. The other checks that a wired headset is routed ahead of the speaker and
 * earpiece.
 */
package co.evralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class CallAudioPluginTest {

    /**
     * Adds one available communication device per type, in the order given, and returns the shadow
     * so focus requests can be checked.
     */
    private static ShadowAudioManager phone(WebApp app, int... deviceTypes) {
        ShadowAudioManager audio = shadowOf(app.activity.getSystemService(AudioManager.class));
        for (int type : deviceTypes) {
            audio.addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(type).build(), false);
        }
        return audio;
    }

    @Test
    public void startRoutesTheCallAndStopRestoresTheExactModeBefore() {
        WebApp app = WebApp.launch();
        ShadowAudioManager audio = phone(app, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        AudioManager manager = app.activity.getSystemService(AudioManager.class);
        // The mode is set to ringtone first, so the test can tell that stop restores the mode seen
        // at the first start rather than a default.
        manager.setMode(AudioManager.MODE_RINGTONE);

        // Before start, setSpeaker only stores the wish.
        JSObject early = WebApp.data(app.call("CallAudio", "setSpeaker", "{\"on\":true}"));
        assertFalse(early.getBool("active"));
        assertTrue(early.getBool("speaker"));
        assertNull(manager.getCommunicationDevice());

        JSObject started = WebApp.data(app.call("CallAudio", "start", "{}"));
        assertTrue(started.getBool("active") && started.getBool("inCommunication"));
        // start without a speaker option answers speaker false, so the wish stored before start is
        // not kept and the route is the earpiece.
        assertFalse(started.getBool("speaker"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, (int) started.getInteger("mode"));
        // The route is reported as the device type number written as a string.
        assertEquals(String.valueOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), started.getString("route"));
        ShadowAudioManager.AudioFocusRequest focus = audio.getLastAudioFocusRequest();
        // The call takes transient focus and points the volume keys at the voice-call stream.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        assertEquals(AudioManager.STREAM_VOICE_CALL, app.activity.getVolumeControlStream());

        // A second start keeps the mode remembered by the first.
        WebApp.data(app.call("CallAudio", "start", "{}"));
        JSObject speaker = WebApp.data(app.call("CallAudio", "setSpeaker", "{\"on\":true}"));
        // After the repeated start, turning the speaker on moves the route to the built-in
        // speaker.
        assertEquals(String.valueOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), speaker.getString("route"));

        JSObject stopped = WebApp.data(app.call("CallAudio", "stop", "{}"));
        assertFalse(stopped.getBool("active") || stopped.getBool("inCommunication") || stopped.getBool("speaker"));
        // stop brings back MODE_RINGTONE. That is the mode saved by the first start, not the
        // in-communication mode the second start saw.
        assertEquals(AudioManager.MODE_RINGTONE, (int) stopped.getInteger("mode"));
        assertNull(stopped.getString("route"));
        // The focus request given up is the very object requested at start, and the volume keys go
        // back to the default stream.
        assertSame(focus.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioManager.USE_DEFAULT_STREAM_TYPE, app.activity.getVolumeControlStream());
    }

    @Test
    public void aHeadsetOutranksSpeakerAndEarpiece() {
        WebApp app = WebApp.launch();
        phone(app, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        JSObject started = WebApp.data(app.call("CallAudio", "start", "{\"speaker\":true}"));
        assertTrue(started.getBool("speaker"));
        // speaker stays reported as true, but the wired headset still wins the route.
        assertEquals(String.valueOf(AudioDeviceInfo.TYPE_WIRED_HEADSET), started.getString("route"));
    }
}
