/*
 * Runs the RavvoBiometria plugin end to end through Pagina. Each test gets a fresh activity whose
 * BiometricManager shadow reports biometrics as available. Values are stored with guardar,
 * confirmed through ShadowBiometricPrompt, and the tests check how ler, existe, apagar and
 * apagarPrefixo answer, including the error codes the page sees. Keys live in the in-memory
 * AndroidKeyStore provider, so a test can delete one directly and watch the plugin react.
 */
package br.com.torberia.ravvo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.security.KeyStore;

import standin.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class RavvoBiometriaPluginTest {
    private Pagina pagina;
    private ShadowBiometricManager sensor;

    @Before
    public void abrir() {
        pagina = new Pagina();
        // The shadow is taken from the activity's own BiometricManager, so the settings reach the
        // one the plugin queries.
        sensor = Shadow.extract(pagina.activity.getSystemService(BiometricManager.class));
        sensor.setCanAuthenticate(true);
    }

    /**
     * Asserts that the call failed and returns its error code, such as ITEM_INEXISTENTE.
     */
    private static String codigo(JSONObject r) throws Exception {
        assertFalse(r.getBoolean("success"));
        return r.getJSONObject("error").getString("code");
    }

    private boolean existe(String chave) throws Exception {
        // chave is pasted into the JSON text without escaping, so keys used here must hold no
        // quotes or backslashes.
        return pagina.chamar("existe", "{\"chave\":\"" + chave + "\"}").getJSONObject("data").getBoolean("existe");
    }

    /** Answers the prompt that the call opens, with success or with an error code. */
    private JSONObject responderPrompt(String id, Integer erro) throws Exception {
        // The wait comes first because reconhecer and falhar throw when no prompt is open.
        pagina.esperarPrompt();
        if (erro == null) ShadowBiometricPrompt.reconhecer(); else ShadowBiometricPrompt.falhar(erro);
        return pagina.resposta(id);
    }

    /**
     * With confirmar true, guardar opens the prompt, and responderPrompt then answers it.
     */
    private JSONObject guardarConfirmado(String chave, String valor, Integer erro) throws Exception {
        return responderPrompt(pagina.enviar("guardar", new JSONObject().put("chave", chave).put("valor", valor)
                .put("confirmar", true).toString()), erro);
    }

    private JSONObject ler(String chave, Integer erro) throws Exception {
        return responderPrompt(pagina.enviar("ler", "{\"chave\":\"" + chave + "\"}"), erro);
    }

    @Test
    public void disponibilidadeTellsWhyStrongBiometricsCannotBeUsed() throws Exception {
        JSONObject d = pagina.chamar("disponibilidade", "{}").getJSONObject("data");
        assertTrue(d.getBoolean("disponivel"));
        assertEquals("biometria", d.getString("tipo"));

        // Robolectric's BiometricManager answers canAuthenticate with any other type that is set.
        sensor.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        d = pagina.chamar("disponibilidade", "{}").getJSONObject("data");
        assertFalse(d.getBoolean("disponivel"));
        assertEquals("BIO_NAO_CADASTRADA", d.getString("motivo"));

        // Clearing the type back to 0 and turning canAuthenticate off gives the case where no
        // authenticator exists, so tipo becomes nenhum.
        sensor.setAuthenticatorType(0);
        sensor.setCanAuthenticate(false);
        d = pagina.chamar("disponibilidade", "{}").getJSONObject("data");
        assertEquals("nenhum", d.getString("tipo"));
        assertEquals("BIO_INDISPONIVEL", d.getString("motivo"));
    }

    @Test
    public void guardarConfirmadoThenLerAnswersTheValueAfterThePrompt() throws Exception {
        assertFalse(existe("conta@x"));
        assertTrue(guardarConfirmado("conta@x", "s3gr3do", null).getBoolean("success"));
        // The raw preferences file is read to show that the stored text is not the plain value.
        String guardado = pagina.activity.getSharedPreferences("ravvo_bio", Context.MODE_PRIVATE).getString("conta@x", null);
        assertNotEquals("s3gr3do", guardado);
        assertTrue(existe("conta@x"));

        JSONObject r = ler("conta@x", null);
        assertEquals("s3gr3do", r.getJSONObject("data").getString("valor"));
    }

    @Test
    public void guardarSemConfirmarNeedsTheKeyAndReplacesWithoutPrompt() throws Exception {
        // Without confirmar, guardar only replaces an existing entry; for a key never stored it
        // fails with ITEM_INEXISTENTE and opens no prompt.
        assertEquals("ITEM_INEXISTENTE", codigo(pagina.chamar("guardar", "{\"chave\":\"pin\",\"valor\":\"1\"}")));

        guardarConfirmado("pin", "1", null);
        assertTrue(pagina.chamar("guardar", "{\"chave\":\"pin\",\"valor\":\"2\"}").getBoolean("success"));
        assertFalse(ShadowBiometricPrompt.aberto());
        assertEquals("2", ler("pin", null).getJSONObject("data").getString("valor"));
    }

    @Test
    public void promptErrorsMapToTheirCodesAndLeaveNothingStored() throws Exception {
        assertEquals("BIO_CANCELADA", codigo(guardarConfirmado("cancelada", "v", BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED)));
        assertFalse(existe("cancelada"));

        guardarConfirmado("bloqueada", "v", null);
        assertEquals("BIO_BLOQUEADA", codigo(ler("bloqueada", BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT)));
    }

    @Test
    public void lerNeedsAStoredValueAndItsKey() throws Exception {
        assertEquals("ITEM_INEXISTENTE", codigo(pagina.chamar("ler", "{\"chave\":\"nada\"}")));

        guardarConfirmado("perdida", "v", null);
        // Deleting the key under the alias ravvo_bio_ plus the chave makes it look lost. ler then
        // answers BIO_ALTERADA without opening a prompt, since chamar does not answer one, and the
        // stored value is gone afterwards.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        ks.deleteEntry("ravvo_bio_perdida");
        assertEquals("BIO_ALTERADA", codigo(pagina.chamar("ler", "{\"chave\":\"perdida\"}")));
        assertFalse(existe("perdida"));
    }

    @Test
    public void aValueTooLongForTheKeyIsCofreErroWithNothingStored() throws Exception {
        // The prompt opens and is accepted, since responderPrompt would fail otherwise. The
        // failure with this long value comes after that and is reported as COFRE_ERRO.
        assertEquals("COFRE_ERRO", codigo(guardarConfirmado("longa", "x".repeat(191), null)));
        assertFalse(existe("longa"));
    }

    @Test
    public void apagarAndApagarPrefixoRemoveWhatTheyName() throws Exception {
        guardarConfirmado("a", "1", null);
        guardarConfirmado("conta.1", "1", null);
        guardarConfirmado("conta.2", "2", null);
        guardarConfirmado("outra", "3", null);
        assertTrue(pagina.chamar("apagar", "{\"chave\":\"a\"}").getBoolean("success"));
        assertFalse(existe("a"));
        assertTrue(existe("conta.1"));

        // Removes every key that starts with conta. and leaves outra readable through a full
        // prompt round.
        assertTrue(pagina.chamar("apagarPrefixo", "{\"prefixo\":\"conta.\"}").getBoolean("success"));
        assertFalse(existe("conta.1"));
        assertFalse(existe("conta.2"));
        assertEquals("3", ler("outra", null).getJSONObject("data").getString("valor"));

        // An empty chave and a missing prefixo are both rejected as COFRE_ERRO.
        assertEquals("COFRE_ERRO", codigo(pagina.chamar("apagar", "{\"chave\":\"\"}")));
        assertEquals("COFRE_ERRO", codigo(pagina.chamar("apagarPrefixo", "{}")));
    }
}
