package co.evralin.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.OffsetDateTime;
import java.util.Map;

/**
 * The app's FCM entry point. A `type=incoming_call` data push rings
 * natively unless the app is in the foreground; every message is then
 * handed on to the push notifications plugin.
 */
public class CallMessagingService extends MessagingService {

    private static final String TAG = "CallMessagingService";
    private static final String TYPE_INCOMING_CALL = "incoming_call";

    // 1e11 ms is March 1973, so an epoch value below it is taken as whole
    // seconds and any value at or above it as milliseconds.
    private static final long SECONDS_MILLIS_BOUNDARY = 100_000_000_000L;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Other message types go straight to the plugin.
        if (data != null && TYPE_INCOMING_CALL.equals(data.get("type"))) {
            int callId = parseInt(data.get("call_id"));
            // callId 0 covers missing, non-numeric and non-positive ids.
            if (callId > 0 && CallRing.isAppInForeground()) {
                // The WebView is live and rings itself; ringing natively
                // here too would double up.
                Log.i(TAG, "Incoming call push for call " + callId
                        + " while foregrounded; the WebView rings");
            } else if (callId > 0) {
                Log.i(TAG, "Incoming call push for call " + callId);
                CallRingService.startRinging(
                        this,
                        callId,
                        data.get("caller_name"),
                        parseExpiry(data.get("expires_at")));
            } else {
                Log.w(TAG, "incoming_call push with no usable call_id: " + data.get("call_id"));
            }
        }
        // Incoming-call pushes are passed on too, so the plugin still receives every message.
        super.onMessageReceived(message);
    }

    private static int parseInt(String s) {
        if (s == null) return 0;
        try {
            // Decimals or values beyond int range give 0, the same as "no id".
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Interpret `expires_at` as epoch milliseconds.
     *
     * Accepts epoch seconds, epoch milliseconds and ISO-8601 with or
     * without an offset. A missing or unparseable value yields 0.
     */
    static long parseExpiry(String raw) {
        if (raw == null || raw.trim().isEmpty()) return 0L;
        String s = raw.trim();

        try {
            long n = Long.parseLong(s);
            // Example: 1700000000 becomes 1700000000000 ms, and 1700000000000 stays as it is.
            return n < SECONDS_MILLIS_BOUNDARY ? n * 1000L : n;
        } catch (NumberFormatException ignored) {
            // Not a plain number; try ISO-8601 below.
        }

        // An offset such as "+02:00" at the end is kept; the parser needs its colon, so "-0500"
        // becomes "-05:00".
        try {
            // An offset-less string is taken as UTC. OffsetDateTime, unlike Instant.parse on
            // older Android releases, reads any offset, not only "Z".
            String iso = s.replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
            iso = (iso.endsWith("Z") || iso.matches(".*[+-]\\d{2}:?\\d{2}$"))
                    ? iso
                    : iso + "Z";
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (Exception ignored) {
            Log.w(TAG, "Unparseable expires_at: " + raw);
            // 0 means "no known expiry" and is passed to the ring service unchanged.
            return 0L;
        }
    }
}
