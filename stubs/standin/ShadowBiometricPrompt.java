/*
 * A single static slot holds the last prompt, so only one prompt can be open at a time.
 */
package standin;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.biometrics.BiometricPrompt.AuthenticationCallback;
import android.hardware.biometrics.BiometricPrompt.AuthenticationResult;
import android.hardware.biometrics.BiometricPrompt.CryptoObject;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

/**
 * Stand-in for the biometric sensor: the system prompt that androidx.biometric opens. It keeps the
 * CryptoObject handed to authenticate(…) (Robolectric's own shadow drops it), and a run answers the
 * open prompt with success (a result carrying that CryptoObject) or with an error code.
 */
@Implements(BiometricPrompt.class)
public class ShadowBiometricPrompt {
    private static CryptoObject crypto;
    private static Executor executor;
    private static AuthenticationCallback callback;

    /**
     * The CancellationSignal is ignored, so cancelling never ends the prompt, unlike
     * BiometricPrompt, which reports a cancel error.
     */
    @Implementation
    protected void authenticate(CryptoObject crypto, CancellationSignal cancel, Executor executor,
            AuthenticationCallback callback) {
        ShadowBiometricPrompt.crypto = crypto;
        ShadowBiometricPrompt.executor = executor;
        ShadowBiometricPrompt.callback = callback;
    }

    /** Whether a prompt is open and waiting for a finger. */
    public static boolean aberto() {
        return callback != null;
    }

    public static void reconhecer() {
        AuthenticationCallback cb = fechar();
        AuthenticationResult result =
                new AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> cb.onAuthenticationSucceeded(result));
    }

    public static void falhar(int errorCode) {
        AuthenticationCallback cb = fechar();
        executor.execute(() -> cb.onAuthenticationError(errorCode, "Erro " + errorCode));
    }

    private static AuthenticationCallback fechar() {
        if (callback == null) throw new IllegalStateException("nenhum prompt aberto");
        AuthenticationCallback cb = callback;
        callback = null;
        return cb;
    }

    @Resetter
    public static void reset() {
        crypto = null;
        executor = null;
        callback = null;
    }
}
