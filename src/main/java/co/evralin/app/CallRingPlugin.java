package co.evralin.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridges the returning call-notification intent into the WebView and lets
 * the web app drive the ringing service.
 */
@CapacitorPlugin(name = "CallRing")
public class CallRingPlugin extends Plugin {

    private static final String EVENT = "callAction";

    /**
     * Holds only the latest action. A second one before consumePending replaces the first.
     */
    private JSObject pending;

    @Override
    public void load() {
        CallRing.ensureChannel(getContext());
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // This flag decides whether an incoming-call push rings natively or leaves it to the
        // WebView.
        CallRing.setAppInForeground(true);
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        CallRing.setAppInForeground(false);
    }

    /**
     * Handles an intent carrying a call notification action. Delivered
     * immediately if the page is listening, otherwise stored until the web
     * app asks for it.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getStringExtra(CallRing.EXTRA_CALL_ACTION);
        // Intents without the marker, such as ordinary launches, are ignored.
        if (action == null) return;
        // The call notification's Answer and Decline open the app directly, so the ring stops here.
        CallRingService.stopRinging(getContext());

        // 0 when the intent carries no call id.
        int callId = intent.getIntExtra(CallRing.EXTRA_CALL_ID, 0);

        // Strip it so a later configuration change does not replay the tap.
        intent.removeExtra(CallRing.EXTRA_CALL_ACTION);

        JSObject data = new JSObject();
        data.put("action", action);
        data.put("callId", callId);

        // With no listener yet, the action waits for consumePending.
        if (hasListeners(EVENT)) {
            notifyListeners(EVENT, data);
        } else {
            pending = data;
        }
    }

    @PluginMethod
    public void consumePending(PluginCall call) {
        JSObject out = new JSObject();
        // An empty object means nothing is pending. Each action is returned once and then cleared.
        if (pending != null) {
            out.put("action", pending.getString("action"));
            out.put("callId", pending.getInteger("callId", 0));
            pending = null;
        }
        call.resolve(out);
    }

    @PluginMethod
    public void stopRing(PluginCall call) {
        CallRingService.stopRinging(getContext());
        call.resolve();
    }

    /**
     * Start ringing natively at the web app's request.
     */
    @PluginMethod
    public void startRing(PluginCall call) {
        // A missing callId gives 0, and zero or negative ids are rejected.
        Integer callId = call.getInt("callId", 0);
        if (callId == null || callId <= 0) {
            call.reject("callId is required");
            return;
        }
        CallRingService.startRinging(
            getContext(),
            callId,
            call.getString("caller"),
            CallMessagingService.parseExpiry(call.getString("expiresAt")));
        call.resolve();
    }
}
