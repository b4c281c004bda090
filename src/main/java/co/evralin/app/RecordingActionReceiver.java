/*
 * Handles the recording notification's pause, resume and stop actions even when no activity is
 * open. Pause and resume call static methods on AndroidAudioRecordingService directly. Stop
 * instead sends the service its own ACTION_STOP through an explicit startService intent. A null
 * intent, a missing action or any other action is ignored.
 */
package co.evralin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Catches notification actions even if the activity is closed.
 * Forwards the intent to the running AndroidAudioRecordingService.
 */
public class RecordingActionReceiver extends BroadcastReceiver {
    private static final String TAG = "RecordingActionReceiver";

    public static final String ACTION_NOTIFICATION_PAUSE = "co.evralin.app.action.NOTIFICATION_PAUSE";
    public static final String ACTION_NOTIFICATION_RESUME = "co.evralin.app.action.NOTIFICATION_RESUME";
    public static final String ACTION_NOTIFICATION_STOP = "co.evralin.app.action.NOTIFICATION_STOP";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Returning here means the equals checks below always see a non-null action.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, "Received notification action: " + action);

        if (ACTION_NOTIFICATION_PAUSE.equals(action)) {
            AndroidAudioRecordingService.pauseActiveRecording();
        } else if (ACTION_NOTIFICATION_RESUME.equals(action)) {
            AndroidAudioRecordingService.resumeActiveRecording();
        } else if (ACTION_NOTIFICATION_STOP.equals(action)) {
            // Stop the recording through an explicit start intent to the service.
            Intent stopIntent = new Intent(context, AndroidAudioRecordingService.class);
            stopIntent.setAction(AndroidAudioRecordingService.ACTION_STOP);
            context.startService(stopIntent);
        }
    }
}
