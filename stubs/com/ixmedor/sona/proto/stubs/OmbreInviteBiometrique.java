package com.ixmedor.sona.proto.stubs;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBiometricPrompt;

/**
 * Remplaçant (stand-in) du capteur d'empreinte, sur l'ombre ShadowBiometricPrompt de
 * Robolectric (le doigt : ses méthodes statiques authenticateCurrentSession…). Comme sur un
 * téléphone, une authentification réussie rend à l'application l'objet cryptographique qu'elle a
 * confié à l'invite ; l'ombre de Robolectric le perd.
 */
@Implements(BiometricPrompt.class)
public class OmbreInviteBiometrique extends ShadowBiometricPrompt {

    @Implementation
    @Override
    protected void authenticate(final BiometricPrompt.CryptoObject crypto, CancellationSignal signal,
            Executor executeur, final BiometricPrompt.AuthenticationCallback rappel) {
        super.authenticate(crypto, signal, executeur, new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                rappel.onAuthenticationSucceeded(r.getCryptoObject() != null ? r
                    : new BiometricPrompt.AuthenticationResult(crypto,
                        BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
            }
            @Override public void onAuthenticationError(int code, CharSequence message) {
                rappel.onAuthenticationError(code, message);
            }
            @Override public void onAuthenticationFailed() { rappel.onAuthenticationFailed(); }
        });
    }
}
