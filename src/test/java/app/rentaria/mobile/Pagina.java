/*
 * Test fixture for both the plugin and service tests, with one instance per test. chamar sends a
 * call and waits for the plugin thread, and resposta runs the main looper and turns each new
 * evaluated script into a JSONObject. executar chains the two. Answers read for other callbackIds
 * wait in respostas until asked for, so a test can wait on a listener's events and on call results
 * in any order. SemServiceWorker is a Robolectric shadow that replaces
 * ServiceWorkerController.getInstance.
 */
package app.rentaria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the web page's part, since no JavaScript runs under Robolectric: starts MainActivity as
 * Android does, posts calls on the androidBridge interface that Capacitor adds to the WebView
 * and reads the bridge's window.Capacitor.fromNative(...) answers.
 */
final class Pagina {
    final MainActivity activity;
    private final MessageHandler androidBridge;
    private final ShadowWebView webView;
    private final List<JSONObject> respostas = new ArrayList<>();
    private String ultimoScript;
    /**
     * Counts calls so each gets its own callbackId: js1, js2 and so on.
     */
    private int chamadas;

    Pagina() {
        // The host's WebView provider, which Robolectric lacks.
        PackageInfo provedor = new PackageInfo();
        provedor.packageName = "com.google.android.webview";
        provedor.versionName = "120.0.0.0";
        // Set before the activity is built, so the WebView created during setup finds a provider
        // package.
        ShadowWebView.setCurrentWebViewPackage(provedor);
        // setup() carries the activity through create, start, resume and visible, so the bridge
        // and its WebView exist for the next lines.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(activity.getBridge().getWebView());
        androidBridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
    }

    /**
     * As the page's Capacitor.Plugins.RentariaPresenca[metodo](opcoes); returns the callbackId once
     * the plugin's thread has run the call.
     */
    String chamar(String metodo, String opcoes) throws InterruptedException {
        String callbackId = "js" + ++chamadas;
        // opcoes is pasted in raw, so it must already be JSON object text; metodo is not escaped
        // either.
        androidBridge.postMessage("{\"callbackId\":\"" + callbackId
            + "\",\"pluginId\":\"RentariaPresenca\",\"methodName\":\"" + metodo
            + "\",\"options\":" + opcoes + "}");
        CountDownLatch feito = new CountDownLatch(1);
        // This runnable is queued on the bridge's executor behind the posted call, so the latch
        // opens once that call has run. The await's result is ignored, so after 10 s chamar
        // returns anyway.
        activity.getBridge().execute(feito::countDown);
        feito.await(10, TimeUnit.SECONDS);
        return callbackId;
    }

    /** Next answer to callbackId (a result or an event), running the main looper for it. */
    JSONObject resposta(String callbackId) throws Exception {
        ShadowLooper principal = shadowOf(Looper.getMainLooper());
        for (long fim = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fim; ) {
            // Removing during the for-each is harmless because the method returns at once.
            for (JSONObject r : respostas) {
                if (r.getString("callbackId").equals(callbackId)) {
                    respostas.remove(r);
                    return r;
                }
            }
            // Runs one main-looper task per pass so each evaluated script can be read before the
            // next one replaces it. When idle, it sleeps briefly so background threads can post
            // work.
            if (principal.isIdle()) {
                Thread.sleep(5);
            } else {
                principal.runOneTask();
            }
            String script = webView.getLastEvaluatedJavascript();
            // Compared by identity, so a script counts as new when the shadow holds a different
            // string object from the last one read.
            if (script != null && script != ultimoScript) {
                ultimoScript = script;
                // Takes the text between the first '(' and the last ')'. For example,
                // window.Capacitor.fromNative({"callbackId":"js1",...}) gives
                // {"callbackId":"js1",...}.
                respostas.add(new JSONObject(script.substring(
                    script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        }
        throw new AssertionError("no answer to " + callbackId);
    }

    /** Calls metodo and waits for its answer. */
    JSONObject executar(String metodo, String opcoes) throws Exception {
        return resposta(chamar(metodo, opcoes));
    }

    /** The host's ServiceWorkerController: Robolectric has no WebView provider to give one. */
    @Implements(ServiceWorkerController.class)
    public static class SemServiceWorker {
        /**
         * Every call gets a new controller whose settings getter gives null and whose client
         * setter does nothing.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}
