/*
 * Makes the Capacitor web view draw edge to edge, under transparent status and navigation bars and
 * into the display cutout, and passes the resulting inset sizes to the page as CSS variables. An
 * insets listener on the web view converts the bar and cutout insets from pixels to dp and stores
 * them in four fields. The same listener sets the web view's bottom margin to the keyboard height
 * and then calls pushInsets. pushInsets also runs after every page load, because a newly loaded
 * document does not keep the earlier properties. The requestApplyInsets call at the end of
 * onCreate starts the first pass.
 */
package com.pritaren.corequantix;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

public class MainActivity extends BridgeActivity {

    /**
     * Latest inset sizes in dp. They are written by the insets listener and read by pushInsets,
     * and stay 0 until the first inset pass.
     */
    private int safeT = 0, safeB = 0, safeL = 0, safeR = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // İMMERSİVE: sistem pencerelerine sığma bayrağını kapat ve şeffaf barlar.
        Window window = getWindow();
        // With fitting disabled, the system stops padding the content, so the page must add the
        // safe-area spacing itself.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // Çentik/delik alanına da taşma izni (köşeden köşeye tam ekran).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        // Status/nav bar ikonları açık renk.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.setAppearanceLightNavigationBars(false);

        // WebView arka planını koyu renge ayarla.
        final WebView webView = getBridge().getWebView();
        webView.setBackgroundColor(Color.parseColor("#05060a"));

        // Genişletilmiş sistem + çentik/delik inset'i oku.
        ViewCompat.setOnApplyWindowInsetsListener(webView, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets ime  = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            float density = getResources().getDisplayMetrics().density;
            // The keyboard counts as open only when its inset exceeds the bar inset, for example
            // an ime.bottom of 800 against a bars.bottom of 48.
            boolean keyboardOpen = ime.bottom > bars.bottom;

            // Dividing by density gives dp, so at density 2.75 a 66 px top inset gives 66 / 2.75 =
            // 24.
            safeT = Math.round(bars.top / density);
            // While the keyboard is open, the margin below already lifts the view above the
            // keyboard, so no bottom padding is needed.
            safeB = keyboardOpen ? 0 : Math.round(bars.bottom / density);
            safeL = Math.round(bars.left / density);
            safeR = Math.round(bars.right / density);

            // Klavye açılınca alt boşluğu klavye yüksekliği kadar ayarla.
            ViewGroup.LayoutParams lpw = v.getLayoutParams();
            // The margin is reassigned only when it changes, so repeated inset passes do not each
            // trigger a new layout.
            if (lpw instanceof ViewGroup.MarginLayoutParams
                && ((ViewGroup.MarginLayoutParams) lpw).bottomMargin != (keyboardOpen ? ime.bottom : 0)) {
                ((ViewGroup.MarginLayoutParams) lpw).bottomMargin = keyboardOpen ? ime.bottom : 0;
                v.setLayoutParams(lpw);
            }
            pushInsets(webView);
            return windowInsets; // elle tüketme — başka listener'lara da aksın
        });

        // Her sayfa yüklenişinde değerleri yeniden bas.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) { pushInsets(view); }
        });

        ViewCompat.requestApplyInsets(webView);
    }

    // CSS değişkenlerini px olarak yaz.
    private void pushInsets(final WebView webView) {
        // The fields are ints, so each value is written as plain text, such as '24px'.
        final String js =
            "(function(){var s=document.documentElement.style;"
            + "s.setProperty('--native-safe-t','" + safeT + "px');"
            + "s.setProperty('--native-safe-b','" + safeB + "px');"
            + "s.setProperty('--native-safe-l','" + safeL + "px');"
            + "s.setProperty('--native-safe-r','" + safeR + "px');"
            + "})()";
        // Posting runs the script on the view's UI thread after the current work, and the null
        // callback discards the script's result.
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
