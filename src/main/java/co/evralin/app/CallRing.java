package co.evralin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Constants and channel setup shared by the ringing service and the plugin.
 */
public final class CallRing {

    public static final String CHANNEL_ID = "evralin-calls";
    /**
     * One fixed id for all ring notifications, so a new ring uses the same slot as the last.
     */
    public static final int NOTIFICATION_ID = 22071;

    public static final String ACTION_INCOMING = "co.evralin.app.action.CALL_INCOMING";
    public static final String ACTION_ANSWER = "co.evralin.app.action.CALL_ANSWER";
    public static final String ACTION_DECLINE = "co.evralin.app.action.CALL_DECLINE";
    public static final String ACTION_STOP = "co.evralin.app.action.CALL_RING_STOP";

    /**
     * These keys are shared by every intent the ring components exchange. Renaming one breaks
     * sender and receiver together.
     */
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CALLER = "caller";
    public static final String EXTRA_EXPIRES_AT = "expires_at";

    // Our own marker for how the user interacted with the ring notification.
    public static final String EXTRA_CALL_ACTION = "mm_call_action";

    /**
     * Whether the app's activity is currently resumed.
     *
     * Volatile because it is written on the main thread and read from
     * elsewhere.
     */
    private static volatile boolean appInForeground = false;

    public static void setAppInForeground(boolean foreground) {
        // Written from the plugin's resume and pause, and read when a push arrives.
        appInForeground = foreground;
    }

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    private CallRing() {
    }

    public static Uri ringtoneUri(Context context) {
        List<Uri> candidates = ringtoneCandidates(context);
        // Null when no candidate exists, and the channel is then created with no sound.
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Every uri that could plausibly ring, best first, without duplicates.
     */
    public static List<Uri> ringtoneCandidates(Context context) {
        // A LinkedHashSet keeps best-first order and drops a uri reached by two routes, such as
        // the default ringtone.
        LinkedHashSet<Uri> out = new LinkedHashSet<>();
        // The user's actual default can be null, for example when set to silent.
        addIfPresent(out, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        addIfPresent(out, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        addIfPresent(out, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        addIfPresent(out, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        addIfPresent(out, Settings.System.DEFAULT_RINGTONE_URI);
        addIfPresent(out, Settings.System.DEFAULT_NOTIFICATION_URI);
        return new ArrayList<>(out);
    }

    private static void addIfPresent(Collection<Uri> into, Uri uri) {
        if (uri != null) into.add(uri);
    }

    /**
     * The audio attributes a call ring plays under.
     */
    public static AudioAttributes ringAudioAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    /**
     * Create the high-importance call channel. A channel's importance,
     * sound and vibration are fixed at creation, so this must happen
     * before the first ring notification is posted.
     */
    public static void ensureChannel(Context context) {
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // An existing channel is never updated. Changes to sound, vibration or importance below
        // need a new CHANNEL_ID for installs that already have it.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Rings when someone calls you on EvraLin");
        // The ringtone is fixed when the channel is created, so a later change of the default
        // ringtone does not reach this channel.
        channel.setSound(ringtoneUri(context), ringAudioAttributes());
        channel.enableVibration(true);
        // No delay, then 1000 ms vibrating and 1000 ms pause.
        channel.setVibrationPattern(new long[] { 0, 1000, 1000 });
        // Show the ring, including the caller name, on the lock screen.
        channel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
        Log.i("CallRing", "Created notification channel " + CHANNEL_ID);
    }
}
