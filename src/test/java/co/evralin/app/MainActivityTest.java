/*
 * Launches MainActivity and checks that each of the six named plugins is on the bridge and the
 * call notification channel exists. It also checks that ScreenAwake's keepAwake and allowSleep set
 * and clear FLAG_KEEP_SCREEN_ON on the window.
 */
package co.evralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchStartsTheBridgeWithEveryPluginAndTheCallChannel() {
        WebApp app = WebApp.launch();
        for (String plugin : new String[] {
            "AndroidAudioRecorder", "CallAudio", "CallRing", "ScreenAwake", "ShareReceiver", "PushNotifications" }) {
            assertNotNull(plugin, app.bridge.getPlugin(plugin));
        }
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel(CallRing.CHANNEL_ID));
    }

    @Test
    public void keepAwakeThenAllowSleepSetAndClearTheWindowFlag() {
        WebApp app = WebApp.launch();
        WebApp.data(app.call("ScreenAwake", "keepAwake", "{}"));
        // The plugin changes the flag on the UI thread, so the main looper runs before the flag is
        // read.
        app.runMainLooper();
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebApp.data(app.call("ScreenAwake", "allowSleep", "{}"));
        app.runMainLooper();
        assertEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
