/*
 * Builds MainActivity through Pagina and checks that the Capacitor bridge maps RentariaPresenca to
 * a RentariaPresencaPlugin, that the WebView last loaded the bridge's app URL, and that the
 * bridge's WebViewClient serves a page titled Rentaria for that URL's root.
 */
package app.rentaria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithThePluginAndTheWebPage() {
        Bridge bridge = new Pagina().activity.getBridge();
        assertTrue(bridge.getPlugin("RentariaPresenca").getInstance() instanceof RentariaPresencaPlugin);

        WebView webView = bridge.getWebView();
        assertEquals(bridge.getAppUrl(), shadowOf(webView).getLastLoadedUrl());
        // A main-frame GET with no headers for the app URL plus a slash, so shouldInterceptRequest
        // answers as it would for the page's first load.
        WebResourceRequest pedido = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(bridge.getAppUrl() + "/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The \\A delimiter matches only at the start of input, so next() returns the whole
        // response stream as one string.
        String pagina = new Scanner(shadowOf(webView).getWebViewClient()
            .shouldInterceptRequest(webView, pedido).getData()).useDelimiter("\\A").next();
        assertTrue(pagina, pagina.contains("<title>Rentaria</title>"));
    }
}
