/*
 * Starts or stops the native ring on a broadcast, without a push. ACTION_STOP stops the ring; any
 * other action starts ringing with values taken from the intent extras, with defaults filled in,
 * and reuses the push path's expiry parsing.
 */
package co.evralin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Developer-only hook that rings the service as if an `incoming_call` FCM
 * push had just arrived, or stops the ring on ACTION_STOP.
 */
public class CallRingDebugReceiver extends BroadcastReceiver {

    private static final String TAG = "CallRingDebug";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        if (CallRing.ACTION_STOP.equals(intent.getAction())) {
            Log.i(TAG, "Simulated call cancelled");
            CallRingService.stopRinging(context);
            return;
        }

        // Defaults to 1 so that a bare broadcast still carries the positive call id the push path
        // requires.
        int callId = intent.getIntExtra(CallRing.EXTRA_CALL_ID, 1);
        String caller = intent.getStringExtra(CallRing.EXTRA_CALLER);
        // A missing or unparseable expiry becomes 0 through parseExpiry.
        String expiresAt = intent.getStringExtra(CallRing.EXTRA_EXPIRES_AT);

        Log.i(TAG, "Simulating an incoming call push for call " + callId);
        CallRingService.startRinging(
            context,
            callId,
            caller != null ? caller : "Simulated caller",
            CallMessagingService.parseExpiry(expiresAt));
    }
}
