package br.com.torberia.ravvo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import standin.ShadowBiometricPrompt;

/** The page's side: starts MainActivity as Android does and calls plugins as its JavaScript does. */
final class Pagina {
    private static final String RESPOSTA = "window.Capacitor.fromNative(";

    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    final WebView webView = activity.getBridge().getWebView();
    private int chamadas;

    /** Posts a call on the "androidBridge" interface, as the page does; answers its callbackId. */
    String enviar(String metodo, String opcoes) throws Exception {
        String id = "cb" + ++chamadas;
        JSONObject msg = new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", "RavvoBiometria").put("methodName", metodo).put("options", new JSONObject(opcoes));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
        return id;
    }

    /** What Capacitor sent back for the call through window.Capacitor.fromNative(…). */
    JSONObject resposta(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(RESPOSTA)) {
                JSONObject r = new JSONObject(js.substring(RESPOSTA.length(), js.length() - 1));
                if (r.getString("callbackId").equals(id)) return r;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sem resposta a " + id);
    }

    JSONObject chamar(String metodo, String opcoes) throws Exception {
        return resposta(enviar(metodo, opcoes));
    }

    /** Waits until the call has opened the biometric prompt. */
    void esperarPrompt() throws Exception {
        for (int i = 0; i < 500 && !ShadowBiometricPrompt.aberto(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!ShadowBiometricPrompt.aberto()) throw new AssertionError("o prompt não abriu");
    }
}
