/*
 * Runs one biometric unlock and reports success, a switch to the device credential, or an error
 * through the caller's three callbacks. Prompt callbacks run on the activity's main executor,
 * while the early fallback runs on the calling thread.
 */
package net.jaltalia.secure;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.function.Consumer;

/**
 * Android's biometric prompt. Without usable biometrics, or when the person picks the prompt's
 * fallback button, onFallback opens the device-credential screen instead.
 */
final class BiometricGate {
    private BiometricGate() {}

    static void authenticate(Activity activity, Runnable onSuccess, Runnable onFallback, Consumer<String> onError) {
        // On API 29 and up the manager is asked first. With no manager, or no usable biometrics,
        // onFallback runs at once and no prompt is shown; below that level the prompt is built
        // without this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final BiometricManager manager = activity.getSystemService(BiometricManager.class);
            if (manager == null || manager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
                onFallback.run();
                return;
            }
        }
        new BiometricPrompt.Builder(activity)
                .setTitle("Unlock JaltaLia Secure")
                .setSubtitle("Authenticate to open your VIX wallet and messages.")
                .setNegativeButton("Use PIN, pattern or password", activity.getMainExecutor(), (dialog, which) -> onFallback.run())
                .build()
                .authenticate(new CancellationSignal(), activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    // Non-matching attempts are not overridden, so they reach no callback.
                    // Cancellation and lockout arrive through onAuthenticationError with the
                    // system's reason text.
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { onSuccess.run(); }
                    @Override public void onAuthenticationError(int code, CharSequence reason) { onError.accept(String.valueOf(reason)); }
                });
    }
}
