// Stand-in for a device's installed WebView package: under Robolectric
// WebView.getCurrentWebViewPackage() is null unless a test sets one, and Capacitor's Bridge reads
// its version at start. This answers as a device with a current WebView would; the rest of
// Robolectric's ShadowWebView stays as it is.
package stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo set = ShadowWebView.getCurrentWebViewPackage();
        if (set != null) return set;
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "131.0.6778.200";
        return info;
    }
}
