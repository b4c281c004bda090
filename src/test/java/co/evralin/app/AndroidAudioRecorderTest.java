/*
 * Drives the AndroidAudioRecorder plugin end to end under Robolectric through a launched web app
 * that sends plugin calls and reads their answers. Starting a recording takes ordered steps that
 * the helpers keep: startRecording is sent, the service intent it queued is built, created and
 * given a start command by hand, and only then is the answer read. The service field holds that
 * running service, so tests can read its foreground notification or hand it further start commands
 * such as the notification's Stop. The tests cover the pause, resume and stop cycle with its
 * timing fields, failed and refused starts, notification actions, a stop racing a notification
 * stop, and the recording-file calls.
 */
package co.evralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.ShadowDeviceMediaRecorder;

@RunWith(RobolectricTestRunner.class)
public class AndroidAudioRecorderTest {

    /**
     * Every helper call targets this plugin name, so it has to match the name the plugin is
     * registered under on the bridge.
     */
    private static final String PLUGIN = "AndroidAudioRecorder";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each startAnswer replaces this with the service it built, so after a second start the tests
     * only see the newest instance.
     */
    private AndroidAudioRecordingService service;

    /**
     * Granting RECORD_AUDIO before launch means startRecording asks for no permission; the one
     * test that skips this helper answers the request by hand.
     */
    private WebApp launchWithMicrophone() {
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return WebApp.launch();
    }

    /**
     * The steps run in a fixed order. send returns a callback id at once, then the queued service
     * intent runs as start id 1. The answer, whether data or an error, is read through next only
     * after that.
     */
    private JSObject startAnswer(WebApp app) throws InterruptedException {
        String callbackId = app.send(PLUGIN, "startRecording", "{}");
        service = Robolectric.buildService(AndroidAudioRecordingService.class, WebApp.nextStartedService())
            .create().startCommand(0, 1).get();
        return app.next(callbackId);
    }

    /**
     * Unwraps the data of startAnswer, for starts that are expected to succeed.
     */
    private JSObject startRecording(WebApp app) throws InterruptedException {
        return WebApp.data(startAnswer(app));
    }

    /**
     * A direct call with empty options, for methods that need no service step.
     */
    private JSObject call(WebApp app, String method) {
        return WebApp.data(app.call(PLUGIN, method, "{}"));
    }

    /**
     * Reads the live notification under the service's id. Tests use it after pause or resume to
     * see the swapped action buttons.
     */
    private Notification notification() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(11042);
    }

    /**
     * Action titles in their order, for example Pause then Stop while recording.
     */
    private static String[] actions(Notification notification) {
        return Arrays.stream(notification.actions).map(a -> a.title.toString()).toArray(String[]::new);
    }

    @Test
    public void recordsPausesResumesAndStopsTwice() throws Exception {
        WebApp app = launchWithMicrophone();
        JSObject started = startRecording(app);
        assertTrue(started.getBool("started"));
        // The reported path has to end in the native-recordings folder followed by the reported
        // file name.
        assertTrue(started.getString("path").endsWith("/native-recordings/" + started.getString("fileName")));
        assertEquals(11042, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(Arrays.asList("Pause", "Stop"), Arrays.asList(actions(shadowOf(service).getLastForegroundNotification())));
        // A start while one is running answers alreadyRecording instead of beginning a new file.
        assertTrue(call(app, "startRecording").getBool("alreadyRecording"));
        ShadowDeviceMediaRecorder.setMicrophoneLevel(12000);
        // The amplitude may lag the level set above, so this polls up to 200 times, 10 ms apart
        // (about 2 s), before asserting 12000.
        for (int i = 0; i < 200 && call(app, "getAmplitude").getInteger("amplitude") != 12000; i++) Thread.sleep(10);
        assertEquals(12000, (int) call(app, "getAmplitude").getInteger("amplitude"));

        JSObject paused = call(app, "pauseRecording");
        assertTrue(paused.getBool("paused"));
        // While paused the amplitude is 0 even though the microphone level is still 12000. The
        // level is a static setting, so it is reset to 0 next.
        assertEquals(0, (int) call(app, "getAmplitude").getInteger("amplitude"));
        ShadowDeviceMediaRecorder.setMicrophoneLevel(0);
        assertTrue(paused.getLong("pauseStartMs") > 0);
        assertEquals(Arrays.asList("Resume", "Stop"), Arrays.asList(actions(notification())));
        // Staying paused for 40 ms gives resume a lower bound, so totalPausedMs must be at least
        // 40.
        Thread.sleep(40);
        JSObject resumed = call(app, "resumeRecording");
        assertFalse(resumed.getBool("paused"));
        assertTrue(resumed.getLong("totalPausedMs") >= 40);
        Thread.sleep(20);

        JSObject first = call(app, "stopRecording");
        assertEquals(started.getString("path"), first.getString("path"));
        assertEquals("audio/mp4", first.getString("mimeType"));
        // sizeBytes has to equal the file's real length on disk.
        assertEquals(new File(first.getString("path")).length(), (long) first.getLong("sizeBytes"));
        // durationMs is endedAt minus startedAt, and netRecordingMs is durationMs minus
        // totalPausedMs. For example, 100 ms with 45 ms paused gives 55 ms net.
        long duration = first.getLong("endedAt") - first.getLong("startedAt");
        assertEquals(duration, (long) first.getLong("durationMs"));
        assertEquals(resumed.getLong("totalPausedMs"), first.getLong("totalPausedMs"));
        assertEquals(duration - first.getLong("totalPausedMs"), (long) first.getLong("netRecordingMs"));
        assertFalse(call(app, "getStatus").getBool("active"));

        // After a 5 ms gap the second start must get a new file name rather than reuse the first.
        Thread.sleep(5);
        JSObject second = startRecording(app);
        assertNotEquals(first.getString("fileName"), second.getString("fileName"));
        JSObject stopped = call(app, "stopRecording");
        // With no pause, totalPausedMs is 0 and the net time equals the duration.
        assertEquals(0L, (long) stopped.getLong("totalPausedMs"));
        assertEquals(stopped.getLong("durationMs"), stopped.getLong("netRecordingMs"));
        assertTrue(stopped.getLong("sizeBytes") > 0);
    }

    @Test
    public void aStartAfterAFailedStartIsStarted() throws Exception {
        WebApp app = launchWithMicrophone();
        // A plain file placed where the recordings folder goes stops the service from writing, so
        // the start rejects. Once the file is deleted a new start succeeds, so the failed start
        // left nothing that blocks the next one.
        File blocked = new File(context.getCacheDir(), "native-recordings");
        assertTrue(blocked.createNewFile());
        assertEquals("Cannot write the recording", WebApp.error(startAnswer(app)));
        assertTrue(blocked.delete());
        assertTrue(startRecording(app).getBool("started"));
        call(app, "stopRecording");
    }

    @Test
    public void withoutMicrophoneOrRecordingTheCallsReject() throws InterruptedException {
        // No permission is granted here, so startRecording raises a permission request.
        WebApp app = WebApp.launch();
        String callbackId = app.send(PLUGIN, "startRecording", "{}");
        ShadowActivity.PermissionsRequest request = null;
        // The request only appears after the main looper runs, so this polls up to 1000 times, 5
        // ms apart, running the looper each time.
        for (int i = 0; request == null && i < 1000; i++) {
            Thread.sleep(5);
            app.runMainLooper();
            request = shadowOf(app.activity).getLastRequestedPermission();
        }
        // Denying by hand makes the pending startRecording reject with the microphone message.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("Microphone permission is required to record on Android", WebApp.error(app.next(callbackId)));
        // With nothing recording, stop, pause and resume each reject with their own message.
        assertEquals("No active Android recording service", WebApp.error(app.call(PLUGIN, "stopRecording", "{}")));
        assertEquals("No active recording to pause", WebApp.error(app.call(PLUGIN, "pauseRecording", "{}")));
        assertEquals("No paused recording to resume", WebApp.error(app.call(PLUGIN, "resumeRecording", "{}")));
    }

    @Test
    public void notificationActionsPauseResumeAndStopTheRecording() throws Exception {
        WebApp app = launchWithMicrophone();
        startRecording(app);
        // While recording, the first action is Pause. Its intent only takes effect once the main
        // looper runs.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        app.runMainLooper();
        assertTrue(call(app, "getStatus").getBool("paused"));
        // After the pause, the live notification's first action is Resume.
        notification().actions[0].actionIntent.send();
        app.runMainLooper();
        assertFalse(call(app, "getStatus").getBool("paused"));
        assertTrue(call(app, "getStatus").getBool("active"));

        // The second action is Stop. Its intent becomes a queued service start, which is handed to
        // the running service as start id 2.
        notification().actions[1].actionIntent.send();
        app.runMainLooper();
        service.onStartCommand(WebApp.nextStartedService(), 0, 2);
        // A stop from the notification leaves one completed result. getCompletedResult hands it
        // over once, and a second call reports hasResult false.
        JSObject result = call(app, "getCompletedResult");
        assertTrue(result.getBool("hasResult"));
        assertEquals("audio/mp4", result.getString("mimeType"));
        assertFalse(call(app, "getCompletedResult").getBool("hasResult"));
        assertFalse(call(app, "getStatus").getBool("active"));
    }

    /** A recorder whose stop lets the notification's Stop come while the app's stop is under way. */
    @Implements(MediaRecorder.class)
    public static class ShadowStopMeetsNotificationStop extends ShadowDeviceMediaRecorder {
        /**
         * This hook runs once, inside the next stop(). It is cleared before it runs, so a stop()
         * reached from within the hook does not run it again.
         */
        static Runnable duringStop;

        @Implementation
        @Override
        protected void stop() {
            Runnable meanwhile = duringStop;
            duringStop = null;
            // Running the hook before the real stop lets the notification's stop overlap an app
            // stop that is already under way.
            if (meanwhile != null) meanwhile.run();
            super.stop();
        }
    }

    @Test
    @Config(shadows = ShadowStopMeetsNotificationStop.class)
    public void theAppsStopAndTheNotificationsStopTogetherKeepOneRecording() throws Exception {
        WebApp app = launchWithMicrophone();
        startRecording(app);
        Intent stop = new Intent(context, AndroidAudioRecordingService.class).setAction(AndroidAudioRecordingService.ACTION_STOP);
        // The notification's stop runs as start id 2 on its own thread, so it can overlap the
        // app's stopRecording.
        Thread notificationStop = new Thread(() -> service.onStartCommand(stop, 0, 2));
        ShadowStopMeetsNotificationStop.duringStop = () -> {
            notificationStop.start();
            try {
                // The 300 ms limit lets the app's stop go on even if the notification stop cannot
                // finish until the app's stop does.
                notificationStop.join(300);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        };
        JSObject stopped = call(app, "stopRecording");
        notificationStop.join();
        // The result matches the file on disk and no second completed result is left, so the two
        // stops produced a single recording.
        assertEquals(new File(stopped.getString("path")).length(), (long) stopped.getLong("sizeBytes"));
        assertFalse(call(app, "getCompletedResult").getBool("hasResult"));
    }

    @Test
    public void recordingFilesAreListedReadInChunksAndDeleted() throws Exception {
        // No microphone is needed: files are written straight into the service's recording folder.
        WebApp app = WebApp.launch();
        File dir = AndroidAudioRecordingService.getRecordingDirectory(context);
        byte[] bytes = new byte[1000];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File meeting = new File(dir, "meeting.m4a");
        Files.write(meeting.toPath(), bytes);
        // The same bytes under a .txt name; the list below holds only the .m4a file.
        Files.write(new File(dir, "notes.txt").toPath(), bytes);

        JSObject list = call(app, "listRecordings");
        // The JSON form escapes slashes as \/, so they are unescaped before the comparison.
        assertEquals("[{\"path\":\"" + meeting.getAbsolutePath() + "\",\"fileName\":\"meeting.m4a\",\"sizeBytes\":1000}]",
            list.getJSONArray("recordings").toString().replace("\\/", "/"));

        String path = "\"path\":\"" + meeting.getAbsolutePath() + "\"";
        // At offset 900 of a 1000-byte file, a 262144-byte request reads only the 100 bytes left
        // and reports eof. The data is base64 with NO_WRAP.
        JSObject tail = WebApp.data(app.call(PLUGIN, "readRecordingChunk", "{" + path + ",\"offset\":900,\"length\":262144}"));
        assertEquals(100, (int) tail.getInteger("bytesRead"));
        assertTrue(tail.getBool("eof"));
        assertEquals(Base64.encodeToString(Arrays.copyOfRange(bytes, 900, 1000), Base64.NO_WRAP), tail.getString("data"));
        // With no offset and a length of 0, the read still returns one byte and eof is false.
        JSObject first = WebApp.data(app.call(PLUGIN, "readRecordingChunk", "{" + path + ",\"length\":0}"));
        assertEquals(1, (int) first.getInteger("bytesRead"));
        assertFalse(first.getBool("eof"));

        // A path that climbs out with /../ is refused by both the read and the delete.
        String outside = "{\"path\":\"" + dir.getAbsolutePath() + "/../meeting.m4a\"}";
        assertEquals("Recording path is outside the app cache directory",
            WebApp.error(app.call(PLUGIN, "readRecordingChunk", outside)));
        assertEquals("Recording path is outside the app cache directory",
            WebApp.error(app.call(PLUGIN, "deleteRecording", outside)));

        WebApp.data(app.call(PLUGIN, "deleteRecording", "{" + path + "}"));
        assertFalse(meeting.exists());
        // A delete with no path resolves instead of rejecting.
        WebApp.data(app.call(PLUGIN, "deleteRecording", "{}"));
    }
}
