/*
 * Drives the Capacitor bridge from the test side. enviar posts a message through the WebView's
 * androidBridge JavaScript interface. resposta polls the last JavaScript the bridge evaluated
 * until it carries the matching callbackId, and chamar chains the two. Every wait runs the main
 * looper so that work posted to it, such as the plugin's answer, gets done. Each instance builds
 * its own activity and numbers its own calls.
 */
package br.com.torberia.ravvo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import standin.ShadowBiometricPrompt;

/** The page's side: starts MainActivity as Android does and calls plugins as its JavaScript does. */
final class Pagina {
    private static final String RESPOSTA = "window.Capacitor.fromNative(";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.getBridge().getWebView();
    private int chamadas;

    /** Posts a call on the "androidBridge" interface, as the page does; answers its callbackId. */
    String enviar(String metodo, String opcoes) throws Exception {
        // Ids run cb1, cb2 and so on, so an answer to an earlier call is never taken for this one.
        String id = "cb" + ++chamadas;
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "RavvoBiometria").put("methodName", metodo).put("options", new JSONObject(opcoes));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** What Capacitor sent back for the call through window.Capacitor.fromNative(…). */
    JSONObject resposta(String id) throws Exception {
        return esperar(() -> {
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js == null || !js.startsWith(RESPOSTA)) return null;
            // Cuts off the prefix and the final parenthesis, leaving the JSON argument, so
            // fromNative({…}) gives {…}.
            JSONObject r = new JSONObject(js.substring(RESPOSTA.length(), js.length() - 1));
            return r.getString("callbackId").equals(id) ? r : null;
        }, "sem resposta a " + id);
    }

    JSONObject chamar(String metodo, String opcoes) throws Exception {
        return resposta(enviar(metodo, opcoes));
    }

    /** Waits until the call has opened the biometric prompt. */
    void esperarPrompt() throws Exception {
        esperar(() -> ShadowBiometricPrompt.aberto() ? true : null, "o prompt não abriu");
    }

    /** Runs the main looper until pronto answers something, for five seconds at most. */
    private static <T> T esperar(Callable<T> pronto, String falha) throws Exception {
        // 500 rounds of a 10 ms sleep make the five seconds; the looper is idled before each check
        // so that posted work runs first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T r = pronto.call();
            if (r != null) return r;
            Thread.sleep(10);
        }
        throw new AssertionError(falha);
    }
}
