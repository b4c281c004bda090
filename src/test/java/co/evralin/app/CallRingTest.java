/*
 * Covers incoming-call ringing. A push handled by CallMessagingService, the CallRing plugin and a
 * debug broadcast each start CallRingService. That service posts a call-style notification, loops
 * the ringtone, vibrates and holds a wake lock until it is stopped or times out. Before each test
 * a ringtone is set, each new MediaPlayer is recorded and the keyguard is locked. Answer and
 * decline, from the call screen or the notification buttons, open MainActivity and reach the web
 * app as a pending action or a callAction event, and a stop is then queued for the ring service.
 * Robolectric only queues service starts, so the tests take each intent and run it on the service
 * by hand.
 */
package co.evralin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallRingTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Every MediaPlayer created, in order; the last one is the current ringtone player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void phoneWithRingtone() {
        Uri ringtone = Uri.parse("content://media/internal/audio/media/31");
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        // Longer than any ring: Robolectric's looping playback of a short tone never lets its clock move on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, ringtone), new ShadowMediaPlayer.MediaInfo(90_000, 0));
        // Each player created by the code under test is added to players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
    }

    /**
     * Builds an incoming_call push; a null callId leaves call_id out entirely.
     */
    private static RemoteMessage push(String callId, String expiresAt) {
        RemoteMessage.Builder push = new RemoteMessage.Builder("evralin@fcm.googleapis.com")
            .addData("type", "incoming_call").addData("caller_name", "Anna").addData("expires_at", expiresAt);
        return (callId == null ? push : push.addData("call_id", callId)).build();
    }

    private Vibrator vibrator() {
        return context.getSystemService(VibratorManager.class).getDefaultVibrator();
    }

    /**
     * Silence means five things: the last player has been released (END), there is no vibration,
     * the wake lock is released, the call notification is gone and the service stopped itself.
     */
    private void assertSilent(CallRingService service) {
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        assertFalse(shadowOf(vibrator()).isVibrating());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(CallRing.NOTIFICATION_ID));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aCallPushRingsOnlyInTheBackgroundAndEveryPushReachesTheWebApp() throws Exception {
        WebApp app = WebApp.launch();
        String received = app.listen("PushNotifications", "pushNotificationReceived");
        CallMessagingService messaging = Robolectric.buildService(CallMessagingService.class).create().get();
        // While the app is in the foreground the push reaches the web app's listener but starts no
        // ring service.
        messaging.onMessageReceived(push("7", "1700000000"));
        assertEquals("7", WebApp.data(app.next(received)).getJSObject("data").getString("call_id"));
        assertNull(shadowOf(context).getNextStartedService());

        app.controller.pause();
        // Once paused, pushes with a missing, zero or non-numeric call id still reach the web app
        // but never ring.
        for (String badId : new String[] { null, "0", "seven" }) {
            messaging.onMessageReceived(push(badId, "1700000000"));
            WebApp.data(app.next(received));
        }
        assertNull(shadowOf(context).getNextStartedService());
        // A valid id rings. The ISO 8601 expiry with a -0500 offset becomes 1_700_000_000_000 ms
        // since the epoch.
        messaging.onMessageReceived(push("7", "2023-11-14T17:13:20-0500"));
        Intent ring = WebApp.nextStartedService();
        assertEquals(CallRing.ACTION_INCOMING, ring.getAction());
        assertEquals(7, ring.getIntExtra(CallRing.EXTRA_CALL_ID, 0));
        assertEquals("Anna", ring.getStringExtra(CallRing.EXTRA_CALLER));
        assertEquals(1_700_000_000_000L, ring.getLongExtra(CallRing.EXTRA_EXPIRES_AT, 0));
        WebApp.data(app.next(received));
    }

    @Test
    public void expiryIsReadFromSecondsMillisecondsAndIso8601() {
        for (String expiry : new String[] { "1700000000", "1700000000000", "2023-11-14T22:13:20",
            "2023-11-14T22:13:20Z", "2023-11-15T00:13:20+02:00", "2023-11-14T17:13:20-0500" }) {
            // All six forms give 1_700_000_000_000 ms: seconds and milliseconds read as is,
            // 22:13:20Z, 00:13:20+02:00 and 17:13:20-0500 are one instant, and a time with no
            // offset reads the same as Z.
            assertEquals(expiry, 1_700_000_000_000L, CallMessagingService.parseExpiry(expiry));
        }
        // Text that cannot be parsed, or only a space, gives 0.
        assertEquals(0L, CallMessagingService.parseExpiry("soon"));
        assertEquals(0L, CallMessagingService.parseExpiry(" "));
    }

    @Test
    public void theWebAppRingsOnceUntilStopRing() throws Exception {
        WebApp app = WebApp.launch();
        // startRing without callId rejects. With a callId it queues a ring intent, which runs
        // below as start id 1.
        assertEquals("callId is required", WebApp.error(app.call("CallRing", "startRing", "{\"caller\":\"Ben\"}")));
        WebApp.data(app.call("CallRing", "startRing", "{\"callId\":42,\"caller\":\"Ben\"}"));
        Intent ring = WebApp.nextStartedService();
        CallRingService service = Robolectric.buildService(CallRingService.class, ring).create().startCommand(0, 1).get();

        Notification call = shadowOf(service).getLastForegroundNotification();
        assertEquals(CallRing.CHANNEL_ID, call.getChannelId());
        // The notification uses the CallStyle template with two actions and a full-screen intent
        // that opens IncomingCallActivity.
        assertEquals("android.app.Notification$CallStyle", call.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, call.actions.length);
        assertEquals(IncomingCallActivity.class.getName(),
            shadowOf(call.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping() && players.get(0).isPlaying());
        assertTrue(shadowOf(vibrator()).isVibrating());
        // The pattern waits 0 ms, vibrates for 1000 ms and pauses for 1000 ms. Repeat index 0
        // loops it from the start.
        assertArrayEquals(new long[] { 0, 1000, 1000 }, shadowOf(vibrator()).getPattern());
        assertEquals(0, shadowOf(vibrator()).getRepeat());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // The same intent again, for the same call, adds no player and keeps the wake lock.
        service.onStartCommand(ring, 0, 2);
        assertEquals(1, players.size());
        assertTrue(wakeLock.isHeld());
        // Another call id (43) releases the first player and plays a second one.
        service.onStartCommand(new Intent(ring).putExtra(CallRing.EXTRA_CALL_ID, 43), 0, 3);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertTrue(players.get(1).isPlaying());

        // stopRing queues a stop intent, which the test runs on the service.
        WebApp.data(app.call("CallRing", "stopRing", "{}"));
        service.onStartCommand(WebApp.nextStartedService(), 0, 3);
        assertSilent(service);
    }

    @Test
    public void theDebugBroadcastRingsUntilExpiryAndStops() throws Exception {
        // The broadcast names the app's package and is delivered when the main looper idles. It
        // starts a ring for call 1 with a default caller name.
        context.sendBroadcast(new Intent(CallRing.ACTION_INCOMING).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent ring = WebApp.nextStartedService();
        assertEquals(1, ring.getIntExtra(CallRing.EXTRA_CALL_ID, 0));
        assertEquals("Simulated caller", ring.getStringExtra(CallRing.EXTRA_CALLER));
        CallRingService service = Robolectric.buildService(CallRingService.class, ring).create().startCommand(0, 1).get();
        assertTrue(shadowOf(vibrator()).isVibrating());
        // With no stop sent, moving the main looper's clock forward 61 s leaves the service silent
        // and stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertSilent(service);

        // The stop broadcast turns into a queued ACTION_STOP service start.
        context.sendBroadcast(new Intent(CallRing.ACTION_STOP).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallRing.ACTION_STOP, WebApp.nextStartedService().getAction());
    }

    @Test
    public void answerAndDeclineOnTheCallScreenOrNotificationReachTheWebAppAndStopTheRing() throws Exception {
        // The full-screen intent of a built notification gives the call-screen intent, here for
        // call 5.
        Intent screen = shadowOf(CallRingService.buildNotification(context, 5, "Cleo").fullScreenIntent).getSavedIntent();
        IncomingCallActivity callScreen = Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
        assertEquals("Cleo", ((TextView) callScreen.findViewById(R.id.call_caller)).getText().toString());
        // Answer closes the screen and queues ACTION_ANSWER for call 5.
        callScreen.findViewById(R.id.call_answer).performClick();
        assertTrue(callScreen.isFinishing());
        Intent answer = WebApp.nextStartedService();
        assertEquals(CallRing.ACTION_ANSWER, answer.getAction());
        assertEquals(5, answer.getIntExtra(CallRing.EXTRA_CALL_ID, 0));

        CallRingService service = Robolectric.buildService(CallRingService.class, answer).create().startCommand(0, 1).get();
        // Handling the answer opens MainActivity. Launching it queues a stop for the ring and
        // leaves the answer pending.
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        WebApp app = WebApp.launch(opened);
        assertEquals(CallRing.ACTION_STOP, WebApp.nextStartedService().getAction());
        assertEquals("{\"action\":\"answer\",\"callId\":5}", WebApp.data(app.call("CallRing", "consumePending", "{}")).toString());
        // consumePending hands the action over once; a second call returns an empty object.
        assertEquals("{}", WebApp.data(app.call("CallRing", "consumePending", "{}")).toString());

        IncomingCallActivity blank = Robolectric.buildActivity(IncomingCallActivity.class,
            new Intent(screen).putExtra(CallRing.EXTRA_CALLER, " ").putExtra(CallRing.EXTRA_CALL_ID, 6)).setup().get();
        // A blank caller name falls back to the default label.
        assertEquals("EvraLin call", ((TextView) blank.findViewById(R.id.call_caller)).getText().toString());
        blank.findViewById(R.id.call_decline).performClick();
        // The decline is run on the ring service, which opens the activity again. Delivered as a
        // new intent to the running app, it fires callAction.
        service.onStartCommand(WebApp.nextStartedService(), 0, 2);
        String callAction = app.listen("CallRing", "callAction");
        app.controller.newIntent(shadowOf(context).getNextStartedActivity());
        assertEquals("{\"action\":\"decline\",\"callId\":6}", WebApp.data(app.next(callAction)).toString());
        assertEquals(CallRing.ACTION_STOP, WebApp.nextStartedService().getAction());

        // The notification's own buttons open the app directly, and the app stops the ring.
        List<String> delivered = new ArrayList<>();
        // The notification's buttons carry activity intents that go straight to the app. Each one
        // gives one callAction and queues a stop. The button order is not assumed, hence
        // containsAll.
        for (Notification.Action button : CallRingService.buildNotification(context, 8, "Dan").actions) {
            app.controller.newIntent(shadowOf(button.actionIntent).getSavedIntent());
            delivered.add(WebApp.data(app.next(callAction)).toString());
            assertEquals(CallRing.ACTION_STOP, WebApp.nextStartedService().getAction());
        }
        assertTrue(delivered.containsAll(Arrays.asList(
            "{\"action\":\"answer\",\"callId\":8}", "{\"action\":\"decline\",\"callId\":8}")));
    }
}
