/*
 * Exposes microphone recording to the web layer as a Capacitor plugin, handing the recording
 * itself to a foreground service and to the static methods of AndroidAudioRecordingService.
 * Starting a recording checks the audio permission, clears the last error, launches the service
 * with a chosen output path, and then polls the service status on a background thread until it is
 * active, reports an error, or times out. Other methods pause, resume or stop the recording,
 * report status or amplitude, and fetch a completed result. They also list .m4a files, read them
 * in Base64 chunks, and delete them, with reads and deletes limited to paths inside the recording
 * directory.
 */
package co.evralin.app;

import android.Manifest;
import android.content.Intent;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "audio" alias ties RECORD_AUDIO to the getPermissionState and requestPermissionForAlias
 * calls below.
 */
@CapacitorPlugin(
    name = "AndroidAudioRecorder",
    permissions = {@Permission(alias = "audio", strings = {Manifest.permission.RECORD_AUDIO})}
)
public class AndroidAudioRecorderPlugin extends Plugin {

    // Together these allow at most 5000 / 100 = 50 sleeps, about five seconds, before the start
    // wait rejects.
    private static final int START_POLL_INTERVAL_MS = 100;
    private static final int START_TIMEOUT_MS = 5000;

    @PluginMethod
    public void startRecording(PluginCall call) {
        // Without the grant, the call goes to the permission prompt and is finished in
        // startRecordingAfterPermission, which is named here by string, so renaming that method
        // breaks this path.
        if (!hasRecorderPermissions()) {
            requestPermissionForAlias("audio", call, "startRecordingAfterPermission");
            return;
        }

        startForegroundRecording(call);
    }

    @PluginMethod
    public void stopRecording(PluginCall call) {
        // The callback can report an error or a null result, and both reject; the error's message
        // is used when there is one.
        AndroidAudioRecordingService.stopActiveRecording((result, error) -> {
            if (error != null || result == null) {
                call.reject(error != null ? error.getMessage() : "Android recording did not produce a file");
                return;
            }

            call.resolve(result.toJSObject());
        });
    }

    @PluginMethod
    public void pauseRecording(PluginCall call) {
        // Pause is rejected unless the service reports an active recording, and the call resolves
        // with the status read after the pause request.
        if (!AndroidAudioRecordingService.isRecordingActive()) {
            call.reject("No active recording to pause");
            return;
        }
        AndroidAudioRecordingService.pauseActiveRecording();
        call.resolve(AndroidAudioRecordingService.getStatus(getContext()));
    }

    @PluginMethod
    public void resumeRecording(PluginCall call) {
        if (!AndroidAudioRecordingService.isPausedActive()) {
            call.reject("No paused recording to resume");
            return;
        }
        AndroidAudioRecordingService.resumeActiveRecording();
        call.resolve(AndroidAudioRecordingService.getStatus(getContext()));
    }

    @PluginMethod
    public void getAmplitude(PluginCall call) {
        JSObject response = new JSObject();
        response.put("amplitude", AndroidAudioRecordingService.getLastAmplitude());
        call.resolve(response);
    }

    @PluginMethod
    public void getCompletedResult(PluginCall call) {
        // A null result resolves with hasResult false instead of rejecting, so callers can ask
        // repeatedly without handling an error.
        AndroidAudioRecordingService.RecordingResult result = AndroidAudioRecordingService.consumeCompletedResult();
        if (result == null) {
            JSObject response = new JSObject();
            response.put("hasResult", false);
            call.resolve(response);
            return;
        }

        JSObject response = result.toJSObject();
        response.put("hasResult", true);
        call.resolve(response);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(AndroidAudioRecordingService.getStatus(getContext()));
    }

    @PluginMethod
    public void readRecordingChunk(PluginCall call) {
        String path = call.getString("path");
        // getLong would drop an offset the JSON holds as an int, so any number is read here.
        long offsetValue = call.getData().optLong("offset", 0L);
        Integer lengthValue = call.getInt("length", 256 * 1024);
        if (path == null || path.isEmpty()) {
            call.reject("Recording path is required");
            return;
        }

        File file = new File(path);
        if (!isPathWithinRecordingDirectory(file)) {
            call.reject("Recording path is outside the app cache directory");
            return;
        }
        if (!file.exists()) {
            call.reject("Recording file does not exist");
            return;
        }

        // A missing length defaults to 256 KiB, and a zero or negative length becomes 1, so each
        // read asks for at least one byte unless it is at end of file.
        int length = Math.max(1, lengthValue != null ? lengthValue : 256 * 1024);
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long fileLength = raf.length();
            // Clamp the requested offset to the file bounds
            long offset = Math.max(0, Math.min(offsetValue, fileLength));
            raf.seek(offset);

            // Example: with a 1000-byte file, offset 900 and length 262144, this reads min(262144,
            // 100) = 100 bytes, and eof is true because 900 + 100 >= 1000; the int cast cannot
            // overflow since the value is at most length.
            int bytesToRead = (int) Math.min(length, fileLength - offset);
            byte[] buffer = new byte[bytesToRead];
            // An offset at end of file gives an empty buffer and skips the read, and a single read
            // may return fewer bytes than asked, so the buffer is trimmed to bytesRead below.
            int bytesRead = bytesToRead == 0 ? 0 : raf.read(buffer);
            if (bytesRead < 0) {
                bytesRead = 0;
            }

            byte[] exactBuffer = bytesRead == buffer.length ? buffer : Arrays.copyOf(buffer, bytesRead);
            JSObject response = new JSObject();
            response.put("data", Base64.encodeToString(exactBuffer, Base64.NO_WRAP));
            response.put("bytesRead", bytesRead);
            response.put("eof", offset + bytesRead >= fileLength);
            call.resolve(response);
        } catch (Exception error) {
            call.reject("Unable to read Android recording chunk", error);
        }
    }

    @PluginMethod
    public void listRecordings(PluginCall call) {
        File dir = AndroidAudioRecordingService.getRecordingDirectory(getContext());
        // Only names ending in .m4a are listed; listFiles returns null when the directory is
        // missing or unreadable, which leaves the array empty.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".m4a"));
        JSONArray array = new JSONArray();
        if (files != null) {
            for (File f : files) {
                // A file whose entry fails to build is skipped rather than failing the whole list.
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("path", f.getAbsolutePath());
                    obj.put("fileName", f.getName());
                    obj.put("sizeBytes", f.length());
                    array.put(obj);
                } catch (Exception ignored) {}
            }
        }
        JSObject result = new JSObject();
        try { result.put("recordings", array); } catch (Exception e) { result.put("recordings", new JSONArray()); }
        call.resolve(result);
    }

    @PluginMethod
    public void deleteRecording(PluginCall call) {
        String path = call.getString("path");
        // An empty path resolves as a no-op, and a file that no longer exists also resolves, so
        // repeated deletes of the same path succeed.
        if (path == null || path.isEmpty()) {
            call.resolve();
            return;
        }
        File file = new File(path);
        if (!isPathWithinRecordingDirectory(file)) {
            call.reject("Recording path is outside the app cache directory");
            return;
        }
        if (file.exists() && !file.delete()) {
            call.reject("Unable to delete Android recording");
            return;
        }
        call.resolve();
    }

    @PermissionCallback
    private void startRecordingAfterPermission(PluginCall call) {
        if (!hasRecorderPermissions()) {
            call.reject("Microphone permission is required to record on Android");
            return;
        }

        startForegroundRecording(call);
    }

    private void startForegroundRecording(PluginCall call) {
        // A second start while recording resolves with the current status plus alreadyRecording
        // instead of launching another service.
        if (AndroidAudioRecordingService.isRecordingActive()) {
            JSObject status = AndroidAudioRecordingService.getStatus(getContext());
            status.put("alreadyRecording", true);
            call.resolve(status);
            return;
        }

        // The path is chosen once and given both to the service and to the polling thread, so the
        // resolved response names the file the service writes.
        String outputPath = AndroidAudioRecordingService.buildOutputPath(getContext());
        Intent intent = new Intent(getContext(), AndroidAudioRecordingService.class);
        intent.setAction(AndroidAudioRecordingService.ACTION_START);
        intent.putExtra(AndroidAudioRecordingService.EXTRA_OUTPUT_PATH, outputPath);
        // An earlier start's error is cleared first, so polling settles on this start's outcome.
        AndroidAudioRecordingService.clearLastError(getContext());

        try {
            // If the service cannot be launched the call rejects at once; otherwise it stays
            // pending until the polling thread settles it.
            ContextCompat.startForegroundService(getContext(), intent);
        } catch (Exception error) {
            call.reject("Unable to start Android recording service", error);
            return;
        }

        // Polling runs on its own thread because it sleeps for up to five seconds in total.
        new Thread(() -> waitForRecordingStart(call, outputPath)).start();
    }

    private boolean hasRecorderPermissions() {
        return getPermissionState("audio") == PermissionState.GRANTED;
    }

    // Guards against paths that resolve outside the recording directory
    private boolean isPathWithinRecordingDirectory(File file) {
        try {
            String canonicalPath = file.getCanonicalPath();
            String recordingDirectory = AndroidAudioRecordingService.getRecordingDirectory(getContext()).getCanonicalPath();
            // Canonical paths resolve ".." segments before the check, and the appended separator
            // stops a sibling with a longer name from matching, e.g. "/x/rec2/a.m4a" does not
            // start with "/x/rec/"; any IO failure returns false, so the caller rejects.
            return canonicalPath.startsWith(recordingDirectory + File.separator) || canonicalPath.equals(recordingDirectory);
        } catch (Exception error) {
            return false;
        }
    }

    // Polls the service status until it reports active, an error, or the timeout passes
    private void waitForRecordingStart(PluginCall call, String outputPath) {
        int elapsed = 0;
        while (elapsed < START_TIMEOUT_MS) {
            JSObject status = AndroidAudioRecordingService.getStatus(getContext());
            String lastError = status.getString("lastError");
            // Active is checked before the error, so a status that is active and also carries an
            // error still resolves as started.
            if (Boolean.TRUE.equals(status.getBool("active"))) {
                JSObject response = new JSObject();
                response.put("started", true);
                response.put("path", outputPath);
                response.put("fileName", new File(outputPath).getName());
                resolveOnUiThread(call, response);
                return;
            }

            if (lastError != null && !lastError.isEmpty()) {
                rejectOnUiThread(call, lastError, null);
                return;
            }

            try {
                Thread.sleep(START_POLL_INTERVAL_MS);
                elapsed += START_POLL_INTERVAL_MS;
            } catch (InterruptedException error) {
                // Restores the interrupt flag before rejecting, so the thread's interrupted state
                // is not lost.
                Thread.currentThread().interrupt();
                rejectOnUiThread(call, "Interrupted while waiting for Android recording to start", error);
                return;
            }
        }

        // Reached after all 50 polls passed with neither an active status nor an error.
        rejectOnUiThread(call, "Android recording service did not become active in time", null);
    }

    private void resolveOnUiThread(PluginCall call, JSObject data) {
        // When no activity is attached, the call is settled directly on the polling thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> call.resolve(data));
        } else {
            call.resolve(data);
        }
    }

    private void rejectOnUiThread(PluginCall call, String message, Exception exception) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> {
                if (exception != null) {
                    call.reject(message, exception);
                } else {
                    call.reject(message);
                }
            });
        } else if (exception != null) {
            call.reject(message, exception);
        } else {
            call.reject(message);
        }
    }
}
