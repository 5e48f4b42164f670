/*
 * Stores string secrets per key for the web layer: each value is encrypted with the public half of
 * a per-key RSA pair in the Android Keystore, and the Base64 ciphertext is kept in private
 * SharedPreferences under the same key. Every entry point validates its PluginCall and settles it
 * with resolve or reject plus a short code; the prompt-based paths settle it later from the
 * BiometricPrompt callbacks set up in pedir. A confirmed guardar wipes and regenerates the pair
 * and writes only after a strong-biometric prompt, while a plain guardar needs an existing pair.
 * ler decrypts with the cipher that the prompt hands back.
 */
package br.com.torberia.ravvo;

import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Cofre do Ravvo com biometria (Android).
 *
 * Cada valor é cifrado com RSA-OAEP pela chave pública de um par RSA 2048 do
 * Android Keystore (alias ravvo_bio_<chave>), gerado com
 * setUserAuthenticationRequired(true) + setInvalidatedByBiometricEnrollment(true).
 * O cifrado fica nas SharedPreferences do app, e só o DECIFRAR exige biometria.
 *
 * Fluxos (3):
 *  - guardar SEM `confirmar` (padrão): exige a chave JÁ existente; não cria
 *    chave nem pede biometria.
 *  - guardar COM `confirmar:true`: recria a chave e pede biometria antes de gravar.
 *  - ler: exige biometria e decifra.
 * Se a chave foi invalidada, apaga tudo e responde BIO_ALTERADA.
 */
@CapacitorPlugin(name = "RavvoBiometria")
public class RavvoBiometriaPlugin extends Plugin {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS_PREFIXO = "ravvo_bio_";
    /**
     * SharedPreferences file name; entries in it use the raw chave as key, unlike the sanitized
     * Keystore alias.
     */
    private static final String PREFS = "ravvo_bio";
    /**
     * Used both for the availability check and as the prompt's allowed authenticator, so the two
     * agree on strong biometrics only.
     */
    private static final int FORTE = BiometricManager.Authenticators.BIOMETRIC_STRONG;
    // OAEP com SHA-256; o MGF1 usa SHA-1 (ver oaep()).
    private static final String TRANSFORMACAO = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    /**
     * Passed to both encrypt and decrypt so the public-key cipher built outside the Keystore and
     * the Keystore private-key cipher agree on a SHA-256 digest with SHA-1 MGF1; criarChave
     * authorizes both digests for the key.
     */
    private static OAEPParameterSpec oaep() {
        return new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    }

    @PluginMethod
    public void disponibilidade(PluginCall call) {
        String motivo = motivoIndisponivel();
        JSObject ret = new JSObject();
        // disponivel is true only when no reason was found; tipo and the optional motivo follow
        // from the same test.
        ret.put("disponivel", motivo == null);
        ret.put("tipo", motivo == null ? "biometria" : "nenhum");
        if (motivo != null) ret.put("motivo", motivo);
        call.resolve(ret);
    }

    /** Null se o aparelho deixa usar biometria forte; senão, o código do motivo. */
    private String motivoIndisponivel() {
        BiometricManager bm = BiometricManager.from(getContext());
        int res = bm.canAuthenticate(FORTE);
        // Only the not-enrolled case gets its own code; any other non-success status collapses to
        // BIO_INDISPONIVEL.
        switch (res) {
            case BiometricManager.BIOMETRIC_SUCCESS: return null;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: return "BIO_NAO_CADASTRADA";
            default: return "BIO_INDISPONIVEL";
        }
    }

    private SharedPreferences prefs() {
        // MODE_PRIVATE limits the file to this app.
        return getContext().getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
    }

    private static String alias(String chave) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so for example "a@b" and "a#b" both map to ravvo_bio_a_b.
        return ALIAS_PREFIXO + chave.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password.
        ks.load(null);
        return ks;
    }

    @PluginMethod
    public void existe(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        JSObject ret = new JSObject();
        // Answers from the stored ciphertext alone; the Keystore alias is not consulted.
        ret.put("existe", prefs().contains(chave));
        call.resolve(ret);
    }

    /** Cria o par RSA no Keystore, exigindo autenticação do usuário para usar a chave privada. */
    private void criarChave(String alias) throws Exception {
        // Both digests are declared because OAEP here uses SHA-256 for the main hash and SHA-1 for
        // MGF1. Private-key use requires user authentication, and enrolling new biometrics
        // invalidates the key, which later surfaces as KeyPermanentlyInvalidatedException.
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA1)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: auth por operação (timeout 0), só biométrico forte.
            b.setUserAuthenticationParameters(0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
        g.initialize(b.build());
        g.generateKeyPair();
    }

    /** Cifra o segredo com a Public Key (sem prompt de biometria). */
    private String cifrar(String alias, String valor) throws Exception {
        // Reached only after guardar has checked containsAlias or has just created the pair.
        java.security.cert.Certificate cert = keystore().getCertificate(alias);
        PublicKey pub = cert.getPublicKey();
        // Reconstrói a Public Key a partir do X.509, fora do AndroidKeyStore.
        PublicKey pubLimpa = KeyFactory.getInstance(pub.getAlgorithm())
                .generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        // Must match cipherDecifrar. With 2048-bit RSA-OAEP and SHA-256, the plaintext is capped
        // at 256 - 2*32 - 2 = 190 UTF-8 bytes, and longer values throw at doFinal.
        Cipher cifra = Cipher.getInstance(TRANSFORMACAO);
        cifra.init(Cipher.ENCRYPT_MODE, pubLimpa, oaep());
        byte[] out = cifra.doFinal(valor.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the 256-byte ciphertext as one 344-character line, matching the NO_WRAP
        // decode in ler.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Devolve um Cipher RSA de DECIFRAR amarrado à chave (vai como CryptoObject). */
    private Cipher cipherDecifrar(String alias) throws Exception {
        // A missing private key is reported as invalidation, so callers take the same
        // wipe-and-BIO_ALTERADA path as for a key revoked by new enrollment.
        PrivateKey priv = (PrivateKey) keystore().getKey(alias, null);
        if (priv == null) throw new KeyPermanentlyInvalidatedException("chave ausente");
        Cipher cifra = Cipher.getInstance(TRANSFORMACAO);
        // init succeeds before any prompt; the prompt then authorizes this Cipher instance for
        // doFinal. On a key invalidated by enrollment, init throws
        // KeyPermanentlyInvalidatedException instead.
        cifra.init(Cipher.DECRYPT_MODE, priv, oaep());
        return cifra;
    }

    private void apagarTudoDe(String chave) {
        // Failures in the alias deletion below are swallowed, so wiping never reports an error to
        // its caller.
        prefs().edit().remove(chave).apply();
        try { keystore().deleteEntry(alias(chave)); } catch (Exception ignorar) { }
    }

    private static String codigoErro(int code) {
        // User dismissal, including the negative button, is kept apart from system cancellation
        // and timeout, giving the web layer distinct codes for each; unlisted codes fall to
        // COFRE_ERRO.
        switch (code) {
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "BIO_CANCELADA";
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_TIMEOUT:
                return "BIO_CANCELADA_SISTEMA";
            case BiometricPrompt.ERROR_NO_BIOMETRICS:
                return "BIO_NAO_CADASTRADA";
            case BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL:
                return "BIO_SEM_SENHA_APARELHO";
            case BiometricPrompt.ERROR_HW_UNAVAILABLE:
            case BiometricPrompt.ERROR_HW_NOT_PRESENT:
                return "BIO_INDISPONIVEL";
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "BIO_BLOQUEADA";
            default:
                return "COFRE_ERRO";
        }
    }

    /** Mostra o BiometricPrompt amarrado ao cipher; chama `ok(resultado)` só se autenticou. */
    private void pedir(PluginCall call, Cipher cipher, AoAutenticar ok) {
        FragmentActivity act = getActivity();
        // Prompt texts come from optional call options; an empty subtitle is not set at all.
        String titulo = call.getString("titulo", "Entrar no Ravvo");
        String sub = call.getString("subtitulo", "");
        String cancel = call.getString("cancelar", "Usar senha");
        // BiometricPrompt is built and shown on the UI thread, while Capacitor runs plugin methods
        // off it; the call stays pending until a callback settles it.
        act.runOnUiThread(() -> {
            BiometricPrompt prompt = new BiometricPrompt(act, ContextCompat.getMainExecutor(act),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            // Single failed attempts are not handled, so the prompt stays up until
                            // success or a terminal error.
                            ok.ok(result);
                        }
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            call.reject(errString.toString(), codigoErro(errorCode));
                        }
                    });
            // A negative button text is required when only biometric authenticators are allowed;
            // setConfirmationRequired(false) lets face unlock finish without an extra tap.
            BiometricPrompt.PromptInfo.Builder pi = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(titulo)
                    .setNegativeButtonText(cancel)
                    .setAllowedAuthenticators(FORTE)
                    .setConfirmationRequired(false);
            if (sub != null && !sub.isEmpty()) pi.setSubtitle(sub);
            // Passing the Cipher as the CryptoObject is what authorizes the per-operation key
            // after success.
            prompt.authenticate(pi.build(), new BiometricPrompt.CryptoObject(cipher));
        });
    }

    @PluginMethod
    public void guardar(PluginCall call) {
        String chave = call.getString("chave");
        String valor = call.getString("valor");
        if (chave == null || chave.isEmpty() || valor == null || valor.isEmpty()) {
            call.reject("chave/valor ausentes", "COFRE_ERRO"); return;
        }
        String alias = alias(chave);
        // Anything but an explicit true, including null, counts as false.
        boolean confirmar = Boolean.TRUE.equals(call.getBoolean("confirmar", false));
        try {
            if (confirmar) {
                // O ÚNICO fluxo que (re)cria a chave; só grava depois da biometria.
                String motivo = motivoIndisponivel();
                // Checked before the wipe, so an unavailable sensor leaves the existing entry
                // intact.
                if (motivo != null) { call.reject("Biometria indisponível", motivo); return; }
                apagarTudoDe(chave); // zera chave antiga + valor guardado
                criarChave(alias);
                // This decrypt cipher only binds the prompt to the fresh key; the callback
                // encrypts with the public key and does not use it.
                Cipher cipher = cipherDecifrar(alias);
                pedir(call, cipher, (result) -> {
                    try {
                        String cifrado = cifrar(alias, valor);
                        // Written only after authentication; if the prompt ends in error, the new
                        // key stays but no value is stored, so existe answers false.
                        prefs().edit().putString(chave, cifrado).apply();
                        call.resolve();
                    } catch (Exception e) {
                        // An encrypt failure after authentication also removes the new key,
                        // leaving nothing for this chave.
                        apagarTudoDe(chave);
                        call.reject("Falha ao guardar", "COFRE_ERRO");
                    }
                });
            } else {
                // SEM confirmação: exige a chave JÁ existente; NÃO cria chave nem pede
                // biometria (cifrar usa só a Public Key).
                if (!keystore().containsAlias(alias)) {
                    call.reject("Nada guardado", "ITEM_INEXISTENTE"); return;
                }
                // Overwrites any previous ciphertext under chave without a prompt, using the pair
                // from an earlier confirmed guardar.
                String cifrado = cifrar(alias, valor);
                prefs().edit().putString(chave, cifrado).apply();
                call.resolve();
            }
        } catch (KeyPermanentlyInvalidatedException e) {
            // The value and the key are both wiped, so a later plain guardar is rejected until a
            // confirmed one runs again.
            apagarTudoDe(chave);
            call.reject("Biometria do aparelho alterada", "BIO_ALTERADA");
        } catch (Exception e) {
            // In the plain flow, other failures such as an oversized value leave stored data
            // untouched.
            call.reject("Falha no Keystore", "COFRE_ERRO");
        }
    }

    @PluginMethod
    public void ler(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        // A missing value rejects with ITEM_INEXISTENTE before any biometric check.
        String cifrado = prefs().getString(chave, null);
        if (cifrado == null) { call.reject("Nada guardado", "ITEM_INEXISTENTE"); return; }
        String motivo = motivoIndisponivel();
        // No enrolled biometrics does not stop the read, so it still reaches cipherDecifrar, where
        // an invalidated key is wiped and answered with BIO_ALTERADA.
        if (motivo != null && !"BIO_NAO_CADASTRADA".equals(motivo)) {
            call.reject("Biometria indisponível", motivo); return;
        }
        Cipher cipher;
        try {
            cipher = cipherDecifrar(alias(chave));
        } catch (KeyPermanentlyInvalidatedException e) {
            apagarTudoDe(chave);
            call.reject("Biometria do aparelho alterada", "BIO_ALTERADA");
            return;
        } catch (Exception e) {
            call.reject("Falha no Keystore", "COFRE_ERRO");
            return;
        }
        pedir(call, cipher, (result) -> {
            try {
                // Uses the cipher returned with the authentication result, which is now
                // authorized; a missing CryptoObject is rejected.
                Cipher c = result.getCryptoObject() != null ? result.getCryptoObject().getCipher() : null;
                if (c == null) { call.reject("Sem cipher", "COFRE_ERRO"); return; }
                // A bad Base64 string or a ciphertext from another key rejects without wiping, so
                // the entry stays for a retry.
                byte[] plain = c.doFinal(Base64.decode(cifrado, Base64.NO_WRAP));
                JSObject ret = new JSObject();
                ret.put("valor", new String(plain, StandardCharsets.UTF_8));
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Falha ao decifrar", "COFRE_ERRO");
            }
        });
    }

    @PluginMethod
    public void apagar(PluginCall call) {
        String chave = call.getString("chave");
        if (chave == null || chave.isEmpty()) { call.reject("chave ausente", "COFRE_ERRO"); return; }
        // Resolves even when nothing was stored for chave.
        apagarTudoDe(chave);
        call.resolve();
    }

    @PluginMethod
    public void apagarPrefixo(PluginCall call) {
        String prefixo = call.getString("prefixo", "");
        if (prefixo == null || prefixo.isEmpty()) { call.reject("prefixo ausente", "COFRE_ERRO"); return; }
        // Iterates over a copied key list because apagarTudoDe edits the preferences during the
        // loop; matching uses the raw stored keys.
        for (String k : new ArrayList<>(prefs().getAll().keySet())) {
            if (k.startsWith(prefixo)) apagarTudoDe(k);
        }
        try {
            KeyStore ks = keystore();
            // The prefix is sanitized like keys, so prefix "user@" matches aliases starting with
            // ravvo_bio_user_. This also catches aliases whose stored value is already gone.
            String aliasPrefixo = alias(prefixo);
            for (String a : Collections.list(ks.aliases())) {
                if (a.startsWith(aliasPrefixo)) ks.deleteEntry(a);
            }
        } catch (Exception ignorar) { }
        // Keystore errors are ignored, so the call resolves even if some aliases remain.
        call.resolve();
    }

    /**
     * Continuation that pedir runs on the main executor only after a successful authentication.
     */
    private interface AoAutenticar {
        void ok(BiometricPrompt.AuthenticationResult result);
    }
}
