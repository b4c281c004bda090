package co.evralin.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** MainActivity launched by Robolectric, and the web app's side of its Bridge. */
final class WebApp {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final Bridge bridge;
    final WebView webView;
    private final List<JSObject> answers = new ArrayList<>();
    private String lastSeen;
    private int nextCallbackId;

    private WebApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    static WebApp launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static WebApp launch(Intent intent) {
        return new WebApp(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Calls a plugin method as the web app does and waits for its answer. */
    JSObject call(String pluginId, String method, String optionsJson) {
        return next(send(pluginId, method, optionsJson));
    }

    /** Registers an event listener; each event then arrives through next(callbackId). */
    String listen(String pluginId, String eventName) {
        String callbackId = send(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
        // The plugin thread takes calls in order: once this one answers, the listener is in place.
        call(pluginId, "checkPermissions", "{}");
        return callbackId;
    }

    String send(String pluginId, String method, String optionsJson) {
        String callbackId = String.valueOf(++nextCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + optionsJson + "}");
        return callbackId;
    }

    /** The next message for this callback id: {success, data} or {success: false, error}. */
    JSObject next(String callbackId) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            runMainLooper();
            for (Iterator<JSObject> it = answers.iterator(); it.hasNext(); ) {
                JSObject answer = it.next();
                if (callbackId.equals(answer.getString("callbackId"))) {
                    it.remove();
                    return answer;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("No answer for callback " + callbackId);
    }

    /**
     * Runs the main looper's due tasks one at a time, keeping each answer the WebView evaluates
     * (and the last script of tasks that Robolectric ran itself, such as a service controller's).
     */
    void runMainLooper() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        keepLastEvaluated();
        while (!looper.isIdle()) {
            looper.runOneTask();
            keepLastEvaluated();
        }
    }

    private void keepLastEvaluated() {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js == null || js == lastSeen) return;
        lastSeen = js;
        if (js.startsWith(FROM_NATIVE)) {
            try {
                answers.add(new JSObject(js.substring(FROM_NATIVE.length(), js.length() - 1)));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next service the app started, waited for as a plugin may start it on its own thread. */
    static Intent nextStartedService() throws InterruptedException {
        Intent intent;
        for (int i = 0; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) == null
            && i < 1000; i++) {
            Thread.sleep(5);
        }
        return intent;
    }

    static JSObject data(JSObject answer) {
        if (!answer.getBool("success")) throw new AssertionError("Rejected: " + answer);
        JSObject data = answer.getJSObject("data");
        return data != null ? data : new JSObject();
    }

    static String error(JSObject answer) {
        if (answer.getBool("success")) throw new AssertionError("Resolved: " + answer);
        return answer.getJSObject("error").getString("message");
    }
}
