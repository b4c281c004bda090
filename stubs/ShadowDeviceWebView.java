// Stand-in for two answers of a device's WebView that Robolectric lacks: the installed WebView
// package (null unless a test sets one), whose version Capacitor's Bridge reads at start, and the
// load progress (always 0), which its WebView client reads when a page finishes. This answers as a
// device with a current WebView would; the rest of Robolectric's ShadowWebView stays as it is.
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @RealObject
    private WebView webView;

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
        if (set != null) return set;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }

    /** Robolectric loads a URL at once, so a WebView that has one has finished loading it. */
    @Implementation
    protected int getProgress() {
        return webView.getUrl() != null ? 100 : 0;
    }
}
