package co.evralin.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

/**
 * Loops the system ringtone and vibrates while an incoming call is pending.
 *
 * <p>Runs as a foreground service started via {@code startForegroundService},
 * so the ringtone and vibration do not depend on the WebView being alive.
 *
 * <p>Lifecycle: {@link #startRinging} starts (or joins an already
 * running) ring for a given call id. Answering/declining is reported
 * back to the frontend by launching {@link MainActivity} with the same
 * action, from the call screen through this service, which then cancels
 * the ring, or from the notification directly ({@link #stopRinging} also
 * stops it).
 */
public class CallRingService extends Service {

    private static final String TAG = "CallRingService";

    /**
     * Shared by the foreground notification and the fallback post, so either path replaces, or is
     * cancelled by, the same notification.
     */
    private static final int NOTIFICATION_ID = CallRing.NOTIFICATION_ID;

    // Safety timeout so a call never rings forever and drains the battery.
    private static final long MAX_RING_MS = 60_000L;

    private static final String ACTION_INCOMING =
        CallRing.ACTION_INCOMING;
    private static final String ACTION_STOP =
        CallRing.ACTION_STOP;
    private static final String ACTION_ANSWER =
        CallRing.ACTION_ANSWER;
    private static final String ACTION_DECLINE =
        CallRing.ACTION_DECLINE;

    /**
     * Package-private so IncomingCallActivity shows the same fallback name.
     */
    static final String DEFAULT_CALLER = "EvraLin call";

    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    private Runnable expiryTask;
    private int callId = 0;

    /** Start (or refresh) ringing for this call. Safe to call repeatedly. */
    public static void startRinging(Context context, int callId, String caller, long expiresAt) {
        // Blank or whitespace-only names fall back to DEFAULT_CALLER, the same rule that
        // handleIncoming and IncomingCallActivity apply.
        String safeCaller = caller == null || caller.trim().isEmpty() ? DEFAULT_CALLER : caller;
        Intent intent = new Intent(context, CallRingService.class)
            .setAction(ACTION_INCOMING)
            .putExtra(CallRing.EXTRA_CALL_ID, callId)
            .putExtra(CallRing.EXTRA_CALLER, safeCaller)
            .putExtra(CallRing.EXTRA_EXPIRES_AT, expiresAt);
        try {
            // startForegroundService exists from API 26. Below that, a plain start is enough.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception error) {
            // Could not start the service (e.g. a foreground-service
            // start restriction blocked it). Still post the call
            // notification directly so the user at least sees and can
            // tap to open the incoming-call screen.
            Log.e(TAG, "Could not start the ring service; posting the call notification directly", error);
            try {
                // From API 26, a notification posted to a channel that does not exist is not
                // shown, so create the channel first.
                CallRing.ensureChannel(context);
                NotificationManagerCompat.from(context).notify(
                    NOTIFICATION_ID,
                    buildNotification(context, callId, safeCaller)
                );
            } catch (Exception alsoFailed) {
                Log.e(TAG, "Could not post the call notification either", alsoFailed);
            }
        }
    }

    /** Stop ringing — call answered, declined, cancelled, or expired. */
    public static void stopRinging(Context context) {
        Intent intent = new Intent(context, CallRingService.class).setAction(ACTION_STOP);
        try {
            // A plain start is used because the ACTION_STOP path never calls startForeground,
            // which a foreground start would require.
            context.startService(intent);
        } catch (Exception error) {
            // The service may already be stopped or never started — that's fine.
            Log.w(TAG, "Could not deliver stop to the ring service", error);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent or action is treated as a stop.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            stopEverything();
            return START_NOT_STICKY;
        }
        switch (action) {
            case ACTION_INCOMING:
                handleIncoming(intent);
                return START_NOT_STICKY;
            case ACTION_ANSWER:
                // Falls back to the id of the ringing call when the extra is absent. The action is
                // forwarded before stopEverything, which ends with stopSelf.
                deliverToApp("answer", intent.getIntExtra(CallRing.EXTRA_CALL_ID, callId));
                stopEverything();
                return START_NOT_STICKY;
            case ACTION_DECLINE:
                deliverToApp("decline", intent.getIntExtra(CallRing.EXTRA_CALL_ID, callId));
                stopEverything();
                return START_NOT_STICKY;
            case ACTION_STOP:
            default:
                stopEverything();
                return START_NOT_STICKY;
        }
    }

    private void handleIncoming(Intent intent) {
        CallRing.ensureChannel(this);

        int incomingCallId = intent.getIntExtra(CallRing.EXTRA_CALL_ID, 0);
        String caller = intent.getStringExtra(CallRing.EXTRA_CALLER);
        long expiresAt = intent.getLongExtra(CallRing.EXTRA_EXPIRES_AT, 0);
        if (caller == null || caller.trim().isEmpty()) caller = DEFAULT_CALLER;

        // Must be read before callId is overwritten. If no player was created (silent ringer, no
        // playable tone), a repeat counts as new and retries the wake lock, ringtone and
        // vibration.
        boolean alreadyRinging = player != null && incomingCallId == callId;
        callId = incomingCallId;

        Notification notification = buildNotification(this, incomingCallId, caller);
        // Hop into the foreground immediately — the service was started
        // via startForegroundService(), so it HAS to call startForeground()
        // shortly after or Android throws ForegroundServiceDidNotStartInTimeException.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29, startForeground takes a service type, which must also be declared
                // for this service in the manifest.
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception error) {
            Log.e(TAG, "startForeground refused; posting a plain notification", error);
            // The user still sees the call even without foreground status.
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification);
        }

        // A repeated INCOMING for the same call must not restart the ring
        // from the top.
        if (!alreadyRinging) {
            acquireWakeLock();
            // Another call's player is released first; overwritten, it would loop on with no
            // stop able to reach it.
            releasePlayer();
            startRingtone();
            startVibration();
        }

        // Always rescheduled, so a refreshed expiresAt replaces the previous timer.
        scheduleExpiry(expiresAt);
    }

    static Notification buildNotification(Context context, int callId, String caller) {
        Person callerPerson = new Person.Builder()
            .setName(caller)
            .setImportant(true)
            .build();

        // Request codes 1, 2 and 3 are fixed, so FLAG_UPDATE_CURRENT overwrites the previous
        // call's extras with this call id instead of adding new PendingIntents.
        PendingIntent answerIntent = appPendingIntent(context, "answer", callId, 1);
        PendingIntent declineIntent = appPendingIntent(context, "decline", callId, 2);

        // With NEW_TASK, CLEAR_TOP reuses an existing call screen, which then gets the intent in
        // onNewIntent.
        Intent fullScreen = new Intent(context, IncomingCallActivity.class)
            .setAction(ACTION_INCOMING)
            .putExtra(CallRing.EXTRA_CALL_ID, callId)
            .putExtra(CallRing.EXTRA_CALLER, caller)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
            context,
            3,
            fullScreen,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Android 14 gates fullScreenIntent behind a revocable special
        // access. Without it the call still rings and shows as a heads-up
        // notification instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Only logged. The notification is built the same way either way.
            if (nm != null && !nm.canUseFullScreenIntent()) {
                Log.w(TAG, "USE_FULL_SCREEN_INTENT not granted; falling back to a heads-up notification");
            }
        }

        return new NotificationCompat.Builder(context, CallRing.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(caller)
            .setContentText("Incoming EvraLin call")
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, declineIntent, answerIntent))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setFullScreenIntent(fullScreenIntent, true)
            .setContentIntent(fullScreenIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .build();
    }

    /**
     * From Android 12 a service that a notification action starts may not open an activity, so the
     * notification's Answer and Decline open MainActivity themselves, with the intent that
     * deliverToApp sends; CallRingPlugin then stops the ring.
     */
    private static PendingIntent appPendingIntent(Context context, String action, int callId, int requestCode) {
        return PendingIntent.getActivity(
            context,
            requestCode,
            appIntent(context, action, callId),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static Intent appIntent(Context context, String action, int callId) {
        // SINGLE_TOP hands the intent to a running MainActivity through onNewIntent instead of
        // opening a second instance.
        return new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(CallRing.EXTRA_CALL_ACTION, action)
            .putExtra(CallRing.EXTRA_CALL_ID, callId);
    }

    /**
     * Tell the frontend its call was answered/declined by forwarding the
     * action to {@link MainActivity}, which opens the app and lets it
     * drive the rest of the flow.
     */
    private void deliverToApp(String action, int callId) {
        try {
            startActivity(appIntent(this, action, callId));
        } catch (Exception error) {
            // Log rather than silently swallowing the only signal that the
            // answer/decline never reached the frontend.
            Log.e(TAG, "Could not open the app for " + action, error);
        }
    }

    private void startRingtone() {
        Uri uri = CallRing.ringtoneUri(this);
        if (uri == null) {
            Log.w(TAG, "No ringtone configured on this device");
            return;
        }

        AudioManager audio = getSystemService(AudioManager.class);
        // A silent ringer skips sound entirely. Vibration checks the same mode separately.
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            Log.i(TAG, "Ringer is silent; not playing the ringtone");
            return;
        }

        // Try each candidate in order rather than giving up on the first failure.
        for (Uri candidate : CallRing.ringtoneCandidates(this)) {
            try {
                // Assigned before setup so releasePlayer can free a half-built player when a
                // candidate fails.
                player = new MediaPlayer();
                player.setAudioAttributes(CallRing.ringAudioAttributes());
                player.setDataSource(this, candidate);
                player.setLooping(true);
                // Returning true marks the error as handled, so no completion callback follows.
                player.setOnErrorListener((mp, what, extra) -> {
                    Log.e(TAG, "Ringtone error " + what + "/" + extra);
                    return true;
                });
                player.prepare();
                player.start();
                Log.i(TAG, "Ringing (looping) with " + candidate);
                return;
            } catch (Exception error) {
                Log.w(TAG, "Ringtone " + candidate + " would not play, trying the next", error);
                releasePlayer();
            }
        }
        Log.e(TAG, "No ringtone on this device could be played");
    }

    private void startVibration() {
        vibrator = resolveVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) return;

        AudioManager audio = getSystemService(AudioManager.class);
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        // Starts at once, vibrates 1,000 ms, then pauses 1,000 ms. Repeat index 0 loops the whole
        // pattern until cancel.
        long[] pattern = { 0, 1_000, 1_000 };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(pattern, 0),
                    CallRing.ringAudioAttributes()
                );
            } else {
                vibrator.vibrate(pattern, 0, CallRing.ringAudioAttributes());
            }
        } catch (Throwable error) {
            Log.w(TAG, "Could not vibrate", error);
        }
    }

    private Vibrator resolveVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager vm = getSystemService(VibratorManager.class);
            return vm == null ? null : vm.getDefaultVibrator();
        }
        return getSystemService(Vibrator.class);
    }

    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evralin:call-ring");
        // Not reference counted, so one release frees the lock no matter how many acquires ran.
        wakeLock.setReferenceCounted(false);
        // The 65,000 ms timeout runs 5 s past the longest ring, so the lock frees itself if
        // stopEverything never runs.
        wakeLock.acquire(MAX_RING_MS + 5_000L);
    }

    private void scheduleExpiry(long expiresAt) {
        if (expiryTask != null) handler.removeCallbacks(expiryTask);
        // expiresAt is in epoch milliseconds. A value of 0 or less means none was given.
        long remaining = expiresAt > 0 ? expiresAt - System.currentTimeMillis() : MAX_RING_MS;
        // Floor at a few seconds so a call that's already (nearly)
        // expired by the time we parse it still gets a chance to be
        // answered/dismissed rather than stopping before the screen
        // even draws the first frame.
        long delay = Math.max(5_000L, Math.min(remaining, MAX_RING_MS));
        expiryTask = () -> {
            Log.i(TAG, "Call " + callId + " expired; stopping the ring");
            stopEverything();
        };
        handler.postDelayed(expiryTask, delay);
    }

    private void stopEverything() {
        // The timer is removed first so it cannot fire again after teardown.
        if (expiryTask != null) {
            handler.removeCallbacks(expiryTask);
            expiryTask = null;
        }
        releasePlayer();
        if (vibrator != null) {
            try { vibrator.cancel(); } catch (Exception ignored) {}
            vibrator = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
        // Also cancels a notification posted by the fallback paths, which stopForeground would not
        // remove.
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player == null) return;
        // Separate try blocks let release run even if stop throws. player is nulled either way.
        try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player = null;
    }

    @Override
    public void onDestroy() {
        stopEverything();
        super.onDestroy();
    }
}
