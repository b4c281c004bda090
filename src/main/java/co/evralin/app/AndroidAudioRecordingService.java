/*
 * Runs a foreground Android service that records microphone audio into an AAC-in-MPEG-4 file and
 * reports progress back to the app. Intents carrying start, pause, resume or stop actions drive
 * onStartCommand, while static methods reach whichever instance registered itself in onCreate,
 * guarded by INSTANCE_LOCK. Recording state is mirrored into SharedPreferences for getStatus, and
 * a background poller samples the recorder's peak amplitude every 60 ms while audio is live. A
 * stop hands a RecordingResult either to the caller's StopCallback or, when the stop came by
 * intent, to a static slot that consumeCompletedResult empties. A start must succeed before pause,
 * resume or stop do anything; otherwise they return quietly or report an error.
 */
package co.evralin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Started-only service: one instance at a time holds the MediaRecorder, wake lock, poller and
 * foreground notification, and cleanupRecorder is the single place all of them are torn down.
 */
public class AndroidAudioRecordingService extends Service {
    /**
     * These action strings are matched in onStartCommand; ACTION_START must carry
     * EXTRA_OUTPUT_PATH or the service stops itself.
     */
    public static final String ACTION_START = "co.evralin.app.action.START_RECORDING";
    public static final String ACTION_STOP = "co.evralin.app.action.STOP_RECORDING";
    public static final String ACTION_PAUSE = "co.evralin.app.action.PAUSE_RECORDING";
    public static final String ACTION_RESUME = "co.evralin.app.action.RESUME_RECORDING";
    public static final String EXTRA_OUTPUT_PATH = "outputPath";
    /**
     * Preference keys mirror the instance fields so getStatus can read recording state from any
     * Context without holding the service object.
     */
    private static final String PREFS_NAME = "android_audio_recording";
    private static final String KEY_IS_RECORDING = "is_recording";
    private static final String KEY_STARTED_AT = "started_at";
    private static final String KEY_OUTPUT_PATH = "output_path";
    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_LAST_ERROR = "last_error";
    private static final String KEY_IS_PAUSED = "is_paused";
    private static final String KEY_TOTAL_PAUSED_MS = "total_paused_ms";
    private static final String KEY_PAUSE_START_MS = "pause_start_ms";
    private static final String CHANNEL_ID = "meeting_recording";
    /**
     * The same id is passed to startForeground and updateNotification, so each update replaces the
     * foreground notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 11042;
    private static final String MIME_TYPE = "audio/mp4";
    /**
     * Every read and write of activeInstance by the static controls happens under this lock.
     */
    private static final Object INSTANCE_LOCK = new Object();
    private static AndroidAudioRecordingService activeInstance;
    /**
     * Volatile so a result written by the thread that handled an intent stop is seen by whichever
     * thread later calls consumeCompletedResult.
     */
    private static volatile RecordingResult lastCompletedResult;

    private static final String TAG = "AndroidAudioRecording";
    private MediaRecorder mediaRecorder;
    /**
     * True only between a successful mediaRecorder.start and the next cleanupRecorder.
     */
    private boolean isRecording = false;
    private long startedAtMs;
    private String outputPath;
    private String fileName;
    private PowerManager.WakeLock wakeLock;
    private boolean isPaused = false;
    /**
     * totalPausedDurationMs sums finished pauses; lastPauseStartMs holds the wall-clock start of
     * the current pause and is 0 whenever not paused.
     */
    private long totalPausedDurationMs = 0;
    private long lastPauseStartMs = 0;
    private ScheduledExecutorService amplitudeExecutor;
    private ScheduledFuture<?> amplitudeFuture;
    /**
     * Written by the poll thread and read by getLastAmplitude on other threads, hence volatile.
     */
    private volatile int lastAmplitude = 0;
    /**
     * 60 ms gives about 16 samples per second.
     */
    private static final long AMPLITUDE_POLL_MS = 60;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (INSTANCE_LOCK) {
            // Registering here is what lets the static pause, resume, stop and status methods
            // reach this service.
            activeInstance = this;
        }
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no action there is nothing to do; START_NOT_STICKY asks the system not to recreate
        // the service after it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_START.equals(action)) {
            String outputPath = intent.getStringExtra(EXTRA_OUTPUT_PATH);
            // A start without a usable path ends the service at once so it does not linger with no
            // recording.
            if (outputPath == null || outputPath.isEmpty()) {
                Log.e(TAG, "Missing output path for recording start");
                stopSelf();
                return START_NOT_STICKY;
            }
            startRecording(outputPath);
        } else if (ACTION_PAUSE.equals(action)) {
            pauseRecording();
        } else if (ACTION_RESUME.equals(action)) {
            resumeRecording();
        } else if (ACTION_STOP.equals(action)) {
            // A stop delivered by intent goes through stopFromNotification, so its result lands in
            // lastCompletedResult rather than in a caller's callback.
            stopFromNotification();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (INSTANCE_LOCK) {
            // Only clear the static reference if it still points here, so a newer instance
            // registered in between is not dropped.
            if (activeInstance == this) {
                activeInstance = null;
            }
        }
        // Passing false releases the recorder, poller and wake lock but leaves the stored
        // preferences untouched; when not recording only the wake lock can still be held.
        if (isRecording) {
            cleanupRecorder(false);
        } else {
            releaseWakeLock();
        }
        super.onDestroy();
    }

    /**
     * Recordings live in the app's cache under "native-recordings"; the mkdirs result is not
     * checked, so a failure surfaces later when the recorder opens the file.
     */
    public static File getRecordingDirectory(Context context) {
        File directory = new File(context.getCacheDir(), "native-recordings");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public static String buildOutputPath(Context context) {
        long now = System.currentTimeMillis();
        // The name is the current epoch millisecond, e.g. 1000 gives "recording-1000.m4a", so two
        // calls in the same millisecond return the same path.
        File file = new File(getRecordingDirectory(context), "recording-" + now + ".m4a");
        return file.getAbsolutePath();
    }

    public static boolean isRecordingActive() {
        synchronized (INSTANCE_LOCK) {
            // Answers from the live instance, not from preferences.
            return activeInstance != null && activeInstance.isRecording;
        }
    }

    public static boolean isPausedActive() {
        synchronized (INSTANCE_LOCK) {
            return activeInstance != null && activeInstance.isRecording && activeInstance.isPaused;
        }
    }

    static void clearLastError(Context context) {
        context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().remove(KEY_LAST_ERROR).apply();
    }

    public static int getLastAmplitude() {
        synchronized (INSTANCE_LOCK) {
            // Reads 0 when no service exists; stopAmplitudePolling also zeroes the value, so
            // paused or stopped recordings report silence.
            return activeInstance != null ? activeInstance.lastAmplitude : 0;
        }
    }

    public static void pauseActiveRecording() {
        synchronized (INSTANCE_LOCK) {
            // The state checks and the call both run under the lock; pauseRecording repeats the
            // checks itself.
            if (activeInstance != null && activeInstance.isRecording && !activeInstance.isPaused) {
                activeInstance.pauseRecording();
            }
        }
    }

    public static void resumeActiveRecording() {
        synchronized (INSTANCE_LOCK) {
            if (activeInstance != null && activeInstance.isRecording && activeInstance.isPaused) {
                activeInstance.resumeRecording();
            }
        }
    }

    /**
     * The callback always runs once. The stop runs on the caller's thread, outside the lock;
     * stopRecording itself is synchronized, so it never overlaps a stop from the notification.
     */
    public static void stopActiveRecording(StopCallback callback) {
        AndroidAudioRecordingService service;
        synchronized (INSTANCE_LOCK) {
            service = activeInstance;
        }
        // isRecording is read here without the lock; a stop that slips past this check is caught
        // by the same check inside stopRecording.
        if (service == null || !service.isRecording) {
            callback.onStopped(null, new IllegalStateException("No active Android recording service"));
            return;
        }
        service.stopRecording(callback);
    }

    public static RecordingResult consumeCompletedResult() {
        // Read then clear, so each stored result is handed out once; null when no intent stop has
        // completed since the last call.
        RecordingResult result = lastCompletedResult;
        lastCompletedResult = null;
        return result;
    }

    public static JSObject getStatus(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        JSObject status = new JSObject();
        // Active and paused require both the stored flag and a live instance, so a true flag left
        // behind when onDestroy skipped persisting reads as false; the other fields come straight
        // from preferences.
        status.put("active", preferences.getBoolean(KEY_IS_RECORDING, false) && isRecordingActive());
        status.put("startedAt", preferences.getLong(KEY_STARTED_AT, 0L));
        status.put("path", preferences.getString(KEY_OUTPUT_PATH, null));
        status.put("fileName", preferences.getString(KEY_FILE_NAME, null));
        status.put("lastError", preferences.getString(KEY_LAST_ERROR, null));
        status.put("paused", preferences.getBoolean(KEY_IS_PAUSED, false) && isPausedActive());
        status.put("totalPausedMs", preferences.getLong(KEY_TOTAL_PAUSED_MS, 0L));
        status.put("pauseStartMs", preferences.getLong(KEY_PAUSE_START_MS, 0L));
        return status;
    }

    private void startRecording(String outputPath) {
        // A second start while recording is ignored and leaves the first recording untouched.
        if (isRecording) {
            Log.w(TAG, "Recording already active");
            return;
        }

        File file = new File(outputPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        this.fileName = file.getName();
        this.outputPath = file.getAbsolutePath();
        this.startedAtMs = System.currentTimeMillis();
        // Pause bookkeeping is reset before starting so values from an earlier recording cannot
        // leak into the new timing.
        this.isPaused = false;
        this.totalPausedDurationMs = 0;
        this.lastPauseStartMs = 0;

        try {
            // The service enters the foreground with its notification before the microphone is
            // opened; any exception from here on falls to the catch below.
            startForeground(NOTIFICATION_ID, buildNotification());

            // API 31 and later use the Context constructor; older releases only have the
            // deprecated no-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mediaRecorder = new MediaRecorder(this);
            } else {
                @SuppressWarnings("deprecation")
                MediaRecorder recorder = new MediaRecorder();
                mediaRecorder = recorder;
            }

            // MediaRecorder needs this order: source, format, encoder and its settings, output
            // file, then prepare and start; here 128 kbit/s AAC at 44.1 kHz.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128_000);
            mediaRecorder.setAudioSamplingRate(44_100);
            mediaRecorder.setOutputFile(this.outputPath);
            mediaRecorder.prepare();
            mediaRecorder.start();

            // The flag and persisted state are set only after start succeeds, so a failed start
            // never shows as active.
            isRecording = true;
            persistState(true, this.outputPath, startedAtMs, fileName);
            persistPauseState(false, 0L, 0L);
            persistLastError(null);
            acquireWakeLock();
            startAmplitudePolling();

            Log.i(TAG, "Android audio recording started: " + this.outputPath);
        } catch (Exception error) {
            Log.e(TAG, "Failed to start Android audio recording", error);
            // The message is kept for getStatus, then the recorder is released, preferences reset,
            // the notification removed and the service stopped.
            persistLastError(error.getMessage());
            cleanupRecorder(true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }
    }

    private void pauseRecording() {
        if (!isRecording || isPaused || mediaRecorder == null) {
            return;
        }

        try {
            // If pause throws, the catch only logs, so isPaused stays false and nothing is
            // persisted.
            mediaRecorder.pause();
            isPaused = true;
            lastPauseStartMs = System.currentTimeMillis();
            persistPauseState(true, totalPausedDurationMs, lastPauseStartMs);
            // Polling is halted for the pause, which also zeroes lastAmplitude.
            stopAmplitudePolling();

            updateNotification();
            Log.i(TAG, "Android audio recording paused");
        } catch (Exception error) {
            Log.e(TAG, "Failed to pause recording", error);
        }
    }

    private void resumeRecording() {
        if (!isRecording || !isPaused || mediaRecorder == null) {
            return;
        }

        try {
            mediaRecorder.resume();
            // Example: a pause begun at 10,000 ms and ended at 13,500 ms adds 3,500 ms; Math.max
            // keeps a backwards clock from subtracting.
            long pauseDuration = System.currentTimeMillis() - lastPauseStartMs;
            totalPausedDurationMs += Math.max(0, pauseDuration);
            isPaused = false;
            lastPauseStartMs = 0;
            persistPauseState(false, totalPausedDurationMs, 0L);
            startAmplitudePolling();

            updateNotification();
            Log.i(TAG, "Android audio recording resumed, total paused: " + totalPausedDurationMs + "ms");
        } catch (Exception error) {
            Log.e(TAG, "Failed to resume recording", error);
        }
    }

    /**
     * Synchronized on the instance so the app's stop and an intent stop run one after the other;
     * the callback always runs exactly once, with either a result or an error.
     */
    private synchronized void stopRecording(StopCallback callback) {
        RecordingResult result = null;
        Exception error = null;
        long endedAtMs;
        long netRecordingMs;
        long totalPausedMs;

        // The app's stop and the notification's Stop can come together: the later one finds the
        // recording stopped and gets an error instead of stopping the released recorder again.
        if (!isRecording) {
            callback.onStopped(null, new IllegalStateException("No active Android recording service"));
            return;
        }

        try {
            if (mediaRecorder != null) {
                // A paused recorder is resumed first and its open pause closed into the total; if
                // resume throws it is ignored and stop is still tried.
                if (isPaused) {
                    try {
                        mediaRecorder.resume();
                        long pauseDuration = System.currentTimeMillis() - lastPauseStartMs;
                        totalPausedDurationMs += Math.max(0, pauseDuration);
                    } catch (RuntimeException ignored) {
                    }
                }
                // MediaRecorder.stop throws a RuntimeException when it received no valid data, for
                // example right after start; the partial file is then deleted and the error
                // reported.
                mediaRecorder.stop();
            }
        } catch (RuntimeException runtimeError) {
            Log.e(TAG, "Failed while stopping Android audio recording", runtimeError);
            error = runtimeError;
            deleteOutputFile();
        } finally {
            endedAtMs = System.currentTimeMillis();
            // Example: started at 0, ended at 60,000 ms with 15,000 ms paused gives a net 45,000
            // ms.
            netRecordingMs = Math.max(0, endedAtMs - startedAtMs - totalPausedDurationMs);
            // cleanupRecorder resets the pause total, so keep it for the result
            totalPausedMs = totalPausedDurationMs;
            // Whether or not stop succeeded, the recorder is released, preferences cleared, the
            // notification removed and the service asked to stop.
            cleanupRecorder(true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        }

        if (error == null) {
            File file = new File(outputPath);
            // Even after a clean stop the file must exist; its size is read only now, after the
            // recorder has finished writing.
            if (file.exists()) {
                result = new RecordingResult(
                    outputPath,
                    fileName,
                    MIME_TYPE,
                    file.length(),
                    startedAtMs,
                    endedAtMs,
                    netRecordingMs,
                    totalPausedMs
                );
            } else {
                error = new IOException("Recording file is missing after stop");
            }
        }

        // Runs on the calling thread while this method still holds the service's monitor.
        callback.onStopped(result, error);
    }

    private void stopFromNotification() {
        if (!isRecording) {
            return;
        }
        // No caller waits here, so a success is parked for consumeCompletedResult and a failure is
        // only logged.
        stopRecording((result, error) -> {
            if (result != null) {
                lastCompletedResult = result;
                Log.i(TAG, "Recording stopped from notification, result stored for pickup");
            } else {
                Log.e(TAG, "Recording stopped from notification with error", error);
            }
        });
    }

    private void startAmplitudePolling() {
        // Stopping first keeps at most one poller alive; the new executor samples immediately and
        // then every 60 ms.
        stopAmplitudePolling();
        amplitudeExecutor = Executors.newSingleThreadScheduledExecutor();
        amplitudeFuture = amplitudeExecutor.scheduleAtFixedRate(() -> {
            try {
                MediaRecorder recorder = mediaRecorder;
                // Sampling is skipped while paused or stopped; if the recorder throws, the reading
                // falls back to 0.
                if (recorder != null && isRecording && !isPaused) {
                    lastAmplitude = recorder.getMaxAmplitude();
                }
            } catch (Exception ignored) {
                lastAmplitude = 0;
            }
        }, 0, AMPLITUDE_POLL_MS, TimeUnit.MILLISECONDS);
    }

    private void stopAmplitudePolling() {
        lastAmplitude = 0;
        // The future is cancelled without interrupting, then shutdownNow discards the executor;
        // both references are cleared so the next start builds fresh ones.
        if (amplitudeFuture != null) {
            amplitudeFuture.cancel(false);
            amplitudeFuture = null;
        }
        if (amplitudeExecutor != null) {
            amplitudeExecutor.shutdownNow();
            amplitudeExecutor = null;
        }
    }

    private Notification buildNotification() {
        // Ongoing and only-alert-once keep the notification in place and quiet across the repeated
        // updates from pause and resume.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(buildContentIntent());

        if (isPaused) {
            // Shows the recorded time up to the pause: start 0, 5,000 ms earlier pauses, pause at
            // 65,000 ms gives 60,000 ms, shown as "1:00".
            String elapsedText = formatElapsedTime(Math.max(0, lastPauseStartMs - startedAtMs - totalPausedDurationMs));
            
            builder.setContentTitle("Recording Paused")
                .setContentText("Paused at " + elapsedText)
                .setUsesChronometer(false);
            
            // Pause and Resume swap with the state, and the action broadcasts go to
            // RecordingActionReceiver.
            builder.addAction(0, "Resume", buildActionIntent(RecordingActionReceiver.ACTION_NOTIFICATION_RESUME));
        } else {
            builder.setContentTitle("Recording meeting")
                .setContentText("Audio recording in progress")
                .setUsesChronometer(true)
                .setWhen(startedAtMs + totalPausedDurationMs);
            
            builder.addAction(0, "Pause", buildActionIntent(RecordingActionReceiver.ACTION_NOTIFICATION_PAUSE));
        }

        // Stop is offered in both states.
        builder.addAction(0, "Stop", buildActionIntent(RecordingActionReceiver.ACTION_NOTIFICATION_STOP));

        return builder.build();
    }

    private void updateNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private PendingIntent buildContentIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // These flags reuse an existing MainActivity and clear activities above it instead of
        // stacking a new one; FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent buildActionIntent(String action) {
        Intent intent = new Intent(this, RecordingActionReceiver.class);
        intent.setAction(action);
        // The request code is the action's hash cut to its low 16 bits; since PendingIntent
        // matching also compares the Intent action, the three actions stay separate even if their
        // codes collide.
        return PendingIntent.getBroadcast(this, action.hashCode() & 0xFFFF, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private String formatElapsedTime(long elapsedMs) {
        // Example: 3,725,000 ms is 3,725 s, shown as "1:02:05"; 65,000 ms is shown as "1:05", with
        // minutes left unpadded in the short form.
        long totalSeconds = elapsedMs / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    private void cleanupRecorder(boolean persist) {
        stopAmplitudePolling();
        if (mediaRecorder != null) {
            try {
                // reset can throw depending on the recorder's state; that is ignored so release
                // always runs and the recorder is dropped.
                mediaRecorder.reset();
            } catch (RuntimeException ignored) {
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        isRecording = false;
        isPaused = false;
        totalPausedDurationMs = 0;
        lastPauseStartMs = 0;
        releaseWakeLock();
        // onDestroy passes false and leaves the stored state; every other caller clears it to
        // match the in-memory reset above.
        if (persist) {
            persistState(false, null, 0L, null);
            persistPauseState(false, 0L, 0L);
        }
    }

    private void persistLastError(String message) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        // Null or empty clears the stored error instead of saving a blank string.
        if (message != null && !message.isEmpty()) {
            editor.putString(KEY_LAST_ERROR, message);
        } else {
            editor.remove(KEY_LAST_ERROR);
        }
        editor.apply();
    }

    private void acquireWakeLock() {
        // The lock is not reference-counted, so one release frees it however many times acquire
        // ran; it has no timeout and is held until releaseWakeLock.
        if (wakeLock != null && wakeLock.isHeld()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":meeting-recording");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }

    private void deleteOutputFile() {
        // Nothing to delete before a path was set; the delete result is not checked.
        if (outputPath == null) {
            return;
        }
        File file = new File(outputPath);
        if (file.exists()) {
            file.delete();
        }
    }

    private void persistState(boolean active, String path, long startedAt, String currentFileName) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_RECORDING, active);
        editor.putLong(KEY_STARTED_AT, startedAt);
        // A null path or name removes the key rather than storing null, so getStatus reads its
        // null default.
        if (path == null) {
            editor.remove(KEY_OUTPUT_PATH);
        } else {
            editor.putString(KEY_OUTPUT_PATH, path);
        }
        if (currentFileName == null) {
            editor.remove(KEY_FILE_NAME);
        } else {
            editor.putString(KEY_FILE_NAME, currentFileName);
        }
        editor.apply();
    }

    private void persistPauseState(boolean paused, long totalPaused, long pauseStart) {
        // All three pause values go through one editor so they are applied together.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean(KEY_IS_PAUSED, paused);
        editor.putLong(KEY_TOTAL_PAUSED_MS, totalPaused);
        editor.putLong(KEY_PAUSE_START_MS, pauseStart);
        editor.apply();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26; older releases ignore the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Meeting recording",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Foreground notification for Android meeting recordings");

        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    /**
     * Holds one finished recording as final fields, for the stop callback and the static pickup
     * slot.
     */
    public static class RecordingResult {
        public final String path;
        public final String fileName;
        public final String mimeType;
        public final long sizeBytes;
        public final long startedAtMs;
        public final long endedAtMs;
        public final long netRecordingMs;
        public final long totalPausedMs;

        public RecordingResult(
            String path,
            String fileName,
            String mimeType,
            long sizeBytes,
            long startedAtMs,
            long endedAtMs,
            long netRecordingMs,
            long totalPausedMs
        ) {
            this.path = path;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.sizeBytes = sizeBytes;
            this.startedAtMs = startedAtMs;
            this.endedAtMs = endedAtMs;
            this.netRecordingMs = netRecordingMs;
            this.totalPausedMs = totalPausedMs;
        }

        public JSObject toJSObject() {
            JSObject object = new JSObject();
            object.put("path", path);
            object.put("fileName", fileName);
            object.put("mimeType", mimeType);
            object.put("sizeBytes", sizeBytes);
            object.put("startedAt", startedAtMs);
            object.put("endedAt", endedAtMs);
            // durationMs is the wall-clock span including pauses, unlike netRecordingMs: 0 to
            // 60,000 ms with 15,000 ms paused gives 60,000 versus 45,000.
            object.put("durationMs", Math.max(0, endedAtMs - startedAtMs));
            object.put("netRecordingMs", netRecordingMs);
            object.put("totalPausedMs", totalPausedMs);
            return object;
        }
    }

    public interface StopCallback {
        /**
         * Exactly one of result and error is non-null on every path through stopRecording and
         * stopActiveRecording.
         */
        void onStopped(RecordingResult result, Exception error);
    }
}
