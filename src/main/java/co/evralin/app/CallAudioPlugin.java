/*
 * Runs the native side of a call's audio session for the web app. load fetches the AudioManager,
 * and start, setSpeaker and stop check it before use; only stop tolerates its absence, through
 * restore. The first start of a session records the prior mode and requests focus, and every start
 * re-enters communication mode, reapplies the route and aims the volume keys at the call stream.
 * setSpeaker only stores the preference unless a session is active. stop and handleOnDestroy both
 * go through restore, which undoes only what a start did and is keyed on the shared active flag.
 */
package co.evralin.app;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Owns the native audio route for an in-call session.
 *
 * Entering a call: remember the current mode, take audio focus, switch to
 * MODE_IN_COMMUNICATION and choose an output device. Leaving: restore the
 * exact previous mode and abandon focus -- the mode is shared system
 * state, so "set it to normal" would be wrong if it was something else
 * before.
 */
@CapacitorPlugin(name = "CallAudio")
public class CallAudioPlugin extends Plugin {

    /**
     * Stays null when the system returns no audio service.
     */
    private AudioManager audioManager;
    private int previousMode = AudioManager.MODE_NORMAL;
    /**
     * Guards the one-time capture in start. Without it, a second start would record
     * MODE_IN_COMMUNICATION as the prior mode, and restore would then leave call mode on.
     */
    private boolean active = false;
    /**
     * Holds the preference across calls, so a setSpeaker made before start is applied by the next
     * start. restore resets it.
     */
    private boolean speakerWanted = false;
    /**
     * Kept so that restore abandons the same request object; it is only set on Android 8.0 and
     * later.
     */
    private AudioFocusRequest focusRequest;

    @Override
    public void load() {
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public void start(PluginCall call) {
        if (audioManager == null) {
            call.reject("No AudioManager");
            return;
        }
        // The default false together with Boolean.TRUE.equals turns a missing or null option into
        // false.
        speakerWanted = Boolean.TRUE.equals(call.getBoolean("speaker", false));

        if (!active) {
            previousMode = audioManager.getMode();
            requestFocus();
            active = true;
        }

        // Switch to communication mode once focus is held.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Runs on every start, so a repeated start with a new speaker value reroutes without
        // ending the session.
        applyRoute();
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        call.resolve(report());
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        if (audioManager == null) {
            call.reject("No AudioManager");
            return;
        }
        speakerWanted = Boolean.TRUE.equals(call.getBoolean("on", false));
        // While inactive, only the preference changes and no device is touched.
        if (active) applyRoute();
        call.resolve(report());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Works without a prior start. The device and focus undo are skipped, but the speaker
        // preference and the volume stream are still reset.
        restore();
        call.resolve(report());
    }

    // ---------------------------------------------------------------------

    private JSObject report() {
        JSObject out = new JSObject();
        out.put("active",           active);
        out.put("speaker",          speakerWanted);
        // A mode of -1 means there is no AudioManager. In that case "route" is omitted entirely.
        out.put("mode",             audioManager == null ? -1 : audioManager.getMode());
        out.put("inCommunication",  audioManager != null
            && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION);

        if (audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo device = audioManager.getCommunicationDevice();
            // The route is the numeric device type as text; for example, a built-in earpiece (type
            // 1) reports "1".
            out.put("route", device == null ? null : String.valueOf(device.getType()));
        } else if (audioManager != null) {
            // Before Android 12, report the speakerphone flag.
            out.put("route", audioManager.isSpeakerphoneOn() ? "speakerphone" : "earpiece");
        }
        return out;
    }

    private void requestFocus() {
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(
                null, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Select the communication output: on Android 12+ through the
     * communication device API, before that through the speakerphone flag.
     */
    private void applyRoute() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo target = pickCommunicationDevice();
            if (target != null) {
                audioManager.setCommunicationDevice(target);
            }
        } else {
            // Before Android 12, only the speakerphone flag is set, and headset priority does not
            // apply.
            audioManager.setSpeakerphoneOn(speakerWanted);
        }
    }

    private AudioDeviceInfo pickCommunicationDevice() {
        List<AudioDeviceInfo> outputs =
            audioManager.getAvailableCommunicationDevices();

        // A connected headset (Bluetooth, USB or wired) outranks the
        // speaker toggle.
        AudioDeviceInfo headset = firstOf(outputs,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        // A headset wins even when the speaker is wanted.
        if (headset != null) return headset;

        if (speakerWanted) {
            // A null result here leaves the current device unchanged in applyRoute.
            return firstOf(outputs, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        }
        AudioDeviceInfo ear = firstOf(outputs, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
        if (ear != null) return ear;
        // Fall back to the speaker when there is no earpiece.
        return firstOf(outputs, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    /**
     * Priority follows the order of the types, not the order of the list. For example, with a list
     * of [wired, SCO] and types (SCO, wired), SCO is returned.
     */
    private AudioDeviceInfo firstOf(List<AudioDeviceInfo> list, int... types) {
        for (int type : types) {
            for (AudioDeviceInfo d : list) {
                if (d.getType() == type) return d;
            }
        }
        return null;
    }

    /**
     * Point hardware volume keys at the given stream.
     */
    private void setVolumeControlStream(int stream) {
        Activity activity = getActivity();
        // Without an activity, the volume-key stream is left as it is.
        if (activity == null) return;
        activity.runOnUiThread(() -> activity.setVolumeControlStream(stream));
    }

    private void restore() {
        if (audioManager == null) return;

        // Undoes the route, the mode and the focus only when start took them, which keeps restore
        // idempotent.
        if (active) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
            }
            // Restore the exact prior mode.
            audioManager.setMode(previousMode);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
            // Clearing these lets the next start capture the mode and focus afresh.
            focusRequest = null;
            active = false;
        }
        speakerWanted = false;
        setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    @Override
    protected void handleOnDestroy() {
        // Never leave the process in call mode.
        restore();
        // restore runs before super so the process leaves call mode before the plugin is torn
        // down.
        super.handleOnDestroy();
    }
}
