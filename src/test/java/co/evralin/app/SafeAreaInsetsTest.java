/*
 * Checks that system bar sizes reach the web view as CSS pixel variables, by reading the last
 * JavaScript the web view evaluated. The 420dpi qualifier gives density 2.625. A plugin call then
 * makes other script the last one run. The test then shows the same inset script is run again when
 * a page finishes loading and on pause followed by resume.
 */
package co.evralin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "420dpi")
public class SafeAreaInsetsTest {

    @Test
    public void systemBarsReachTheWebViewAsCssPixelsAgainOnPageLoadAndResume() throws Exception {
        // A phone's bars at density 2.625: a 24 dp (63 px) status bar, a 48 dp (126 px) button bar.
        deviceSystemBars("setStatusBarBehavior", "STANDARD_STATUS_BAR");
        deviceSystemBars("setNavigationBarBehavior", "THREE_BUTTON_NAVIGATION");
        WebApp app = WebApp.launch();
        String css = last(app);
        // Pixels are divided by the density and written with two decimals: 63 / 2.625 = 24.00 and
        // 126 / 2.625 = 48.00. Sides without bars give 0.00.
        assertTrue(css, css.contains("'--mm-inset-top','24.00px'") && css.contains("'--mm-inset-right','0.00px'")
            && css.contains("'--mm-inset-bottom','48.00px'") && css.contains("'--mm-inset-left','0.00px'"));

        // This call only makes other script the last one evaluated, so the later equality proves
        // the inset script ran again.
        app.call("CallRing", "consumePending", "{}");
        assertNotEquals(css, last(app));
        app.bridge.getWebViewClient().onPageFinished(app.webView, app.webView.getUrl());
        app.runMainLooper();
        assertEquals(css, last(app));

        app.call("CallRing", "consumePending", "{}");
        app.controller.pause().resume();
        app.runMainLooper();
        assertEquals(css, last(app));
    }

    /** Robolectric's window has no system bars unless its (package-private) SystemUi is given some. */
    private static void deviceSystemBars(String setter, String behavior) throws Exception {
        // Looks up the default display's instance, the named static behavior constant and the
        // setter that takes that constant's type. Each is made accessible before the setter is
        // invoked.
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        Method forDisplay = systemUi.getDeclaredMethod("systemUiForDefaultDisplay");
        Field value = systemUi.getDeclaredField(behavior);
        Method set = systemUi.getDeclaredMethod(setter, value.getType());
        forDisplay.setAccessible(true);
        value.setAccessible(true);
        set.setAccessible(true);
        set.invoke(forDisplay.invoke(null), value.get(null));
    }

    private static String last(WebApp app) {
        return shadowOf(app.webView).getLastEvaluatedJavascript();
    }
}
