/*
 * Sets up the Capacitor bridge activity and connects native code to the web app. It registers five
 * plugins, then sends the launch intent and every later new intent to the ShareReceiver and
 * CallRing plugins. It also turns window safe-area insets into CSS custom properties. The newest
 * script is kept in pendingInsetCss and re-run when insets change, a page loads or the activity
 * resumes, because a freshly loaded document starts without the properties.
 */
package co.evralin.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.util.Locale;

public class MainActivity extends BridgeActivity {
    private ShareReceiverPlugin shareReceiverPlugin;
    private CallRingPlugin callRingPlugin;

    // Read real safe-area insets here, convert px -> CSS px, and write them
    // as CSS custom properties the web app can offset by.
    private String pendingInsetCss = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration has to come before super.onCreate, which builds the bridge; the getPlugin
        // lookups by name further down rely on it.
        registerPlugin(AndroidAudioRecorderPlugin.class);
        registerPlugin(CallAudioPlugin.class);
        registerPlugin(CallRingPlugin.class);
        registerPlugin(ScreenAwakePlugin.class);
        registerPlugin(ShareReceiverPlugin.class);
        super.onCreate(savedInstanceState);
        installSafeAreaInsetBridge();
        // The cast assumes the plugin named "ShareReceiver" is the ShareReceiverPlugin registered
        // above.
        shareReceiverPlugin = (ShareReceiverPlugin) getBridge().getPlugin("ShareReceiver").getInstance();
        shareReceiverPlugin.handleIntent(getIntent());
        // Make sure the call notification channel exists, then let the
        // call plugin handle any call action carried by the launch intent.
        CallRing.ensureChannel(this);
        // The CallRing channel is ensured first, so a call action in the launch intent is handled
        // with the channel already in place.
        callRingPlugin = (CallRingPlugin) getBridge().getPlugin("CallRing").getInstance();
        callRingPlugin.handleIntent(getIntent());
    }

    private void installSafeAreaInsetBridge() {
        final WebView webView = getBridge().getWebView();
        if (webView == null) return;

        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
            );
            float density = getResources().getDisplayMetrics().density;
            // A non-positive density would make the division below meaningless, so it falls back
            // to 1 and leaves the values unscaled.
            if (density <= 0) density = 1f;
            // Worked example: a 96 px status bar at density 3.0 becomes 32.00px in CSS.
            float top = bars.top / density;
            float right = bars.right / density;
            float bottom = bars.bottom / density;
            float left = bars.left / density;
            // Locale.US keeps the decimal separator a dot; a comma-decimal locale would otherwise
            // produce values CSS cannot parse.
            pendingInsetCss = String.format(
                Locale.US,
                "(function(){var s=document.documentElement.style;" +
                    "s.setProperty('--mm-inset-top','%.2fpx');" +
                    "s.setProperty('--mm-inset-right','%.2fpx');" +
                    "s.setProperty('--mm-inset-bottom','%.2fpx');" +
                    "s.setProperty('--mm-inset-left','%.2fpx');})();",
                top, right, bottom, left
            );
            applyPendingInsetCss();
            return windowInsets;
        });

        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                applyPendingInsetCss();
            }
        });

        // Asks for an inset pass right away, so the listener runs without waiting for a layout
        // change.
        ViewCompat.requestApplyInsets(webView);
    }

    private void applyPendingInsetCss() {
        final WebView webView = getBridge().getWebView();
        if (webView == null || pendingInsetCss == null) return;
        // evaluateJavascript is posted to the WebView's UI thread, and the script is read when the
        // post runs, so it uses the newest value.
        webView.post(() -> webView.evaluateJavascript(pendingInsetCss, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView != null) ViewCompat.requestApplyInsets(webView);
        applyPendingInsetCss();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the original launch
        // one.
        setIntent(intent);
        if (shareReceiverPlugin != null) {
            shareReceiverPlugin.handleIntent(intent);
        }
        if (callRingPlugin != null) {
            callRingPlugin.handleIntent(intent);
        }
    }
}
