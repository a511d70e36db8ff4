/*
 * Launches MainActivity under Robolectric with a fake WebView provider, then checks the start URL,
 * the bundled page, the edge-to-edge window and how window insets reach the page. The insets
 * helper dispatches system bar and keyboard insets to the bridge's WebView, drains the main looper
 * and returns the last evaluated script, which the tests search for CSS variables.
 */
package com.pritaren.corequantix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import androidx.core.graphics.Insets;
import androidx.core.view.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

// The device's WebView as the host gives it: a service worker controller, and pages loaded to 100%.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi", shadows = {MainActivityTest.Controller.class, MainActivityTest.Loaded.class})
public class MainActivityTest {
    @Implements(ServiceWorkerController.class)
    public static class Controller {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Stub whose settings getter returns null and whose client setter does nothing, so
            // startup can obtain a controller without a real WebView provider.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(WebView.class)
    public static class Loaded extends ShadowWebView {
        /**
         * Any code reading getProgress sees a finished load.
         */
        @Implementation
        protected int getProgress() { return 100; }
    }

    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // Registers a current WebView package with a version name before the activity is built, so
        // startup code reading it gets a value.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.webview";
        info.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(info);
        // Built from the app's own launch intent and taken through setup, so creation, start and
        // resume have run before each test.
        activity = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication()
            .getPackageManager().getLaunchIntentForPackage("com.pritaren.corequantix")).setup().get();
        webView = activity.getBridge().getWebView();
    }

    private String insets(int ime) {
        ViewCompat.dispatchApplyWindowInsets(webView, new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 72, 0, 48))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, ime)).build());
        // Runs work posted to the main thread so the recorded script reflects these insets.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void launchesOnTheLocalServer() throws Exception {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // open throws if the bundled page is missing, failing the test.
        activity.getAssets().open("public/index.html").close();
    }

    @Test
    public void windowIsEdgeToEdge() {
        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertFalse(window.isStatusBarContrastEnforced() || window.isNavigationBarContrastEnforced());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            window.getAttributes().layoutInDisplayCutoutMode);
        assertEquals(0xff05060a, shadowOf(webView).getBackgroundColor());
    }

    @Test
    public void insetsBecomeCssVariablesAndTheKeyboardLiftsTheWebView() {
        String js = insets(0);
        // The xxhdpi qualifier gives density 3, so bars of 72 and 48 pixels become 24px and 16px.
        assertTrue(js, js.contains("'--native-safe-t','24px'") && js.contains("'--native-safe-b','16px'"));
        // A 900-pixel keyboard turns the bottom safe area to 0px and moves those 900 pixels into
        // the WebView's bottom margin.
        assertTrue(insets(900).contains("'--native-safe-b','0px'"));
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        assertEquals(900, margins.bottomMargin);
        insets(0);
        assertEquals(0, margins.bottomMargin);
    }

    @Test
    public void loadedPageGetsTheLastValuesAgain() {
        String js = insets(0);
        // Overwrites the recorded script, so the equality below holds only if onPageFinished sends
        // the inset values again.
        webView.evaluateJavascript("", null);
        activity.getBridge().getWebViewClient().onPageFinished(webView, "https://localhost");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(js, shadowOf(webView).getLastEvaluatedJavascript());
    }
}
