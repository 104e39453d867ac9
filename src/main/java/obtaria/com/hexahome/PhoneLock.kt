/*
 * Unlocks the app with the phone's own security through the system biometric prompt. available()
 * asks the androidx BiometricManager whether the allowed authenticators can be used. start() opens
 * the platform BiometricPrompt and reports the outcome through callbacks on the main thread.
 * inProgress is set while the prompt is up and cleared on success, error or a failure to open. A
 * user cancellation is passed to onError as an empty string, so callers can tell it apart from a
 * real error.
 */
package obtaria.com.hexahome

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON
import androidx.core.content.ContextCompat

/**
 * App-owned unlock authentication.
 *
 * Unlocks with the phone's own security — fingerprint, face, or PIN/pattern/password — through
 * the system biometric prompt; the system verifies the credential and reports the result.
 */
object PhoneLock {
    /** True while the system prompt is up. */
    @Volatile var inProgress = false

    /** Shown when the prompt can't be opened or the system gives no message. */
    const val RETRY_MESSAGE = "Couldn't open phone security. Tap Unlock to try again."

    fun available(context: Context): Boolean = try {
        // Any exception from the check counts as not available.
        BiometricManager.from(context).canAuthenticate(authenticators()) == BiometricManager.BIOMETRIC_SUCCESS
    } catch (_: Throwable) { false }

    /**
     * On Android 11 (API 30) and later a weak biometric or the device credential is allowed; on
     * older versions, only the device credential.
     */
    fun authenticators(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) BIOMETRIC_WEAK or DEVICE_CREDENTIAL else DEVICE_CREDENTIAL

    fun start(
        activity: Activity,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onSignal: (CancellationSignal) -> Unit,
    ): Boolean {
        // Below API 30 no prompt is opened and false is returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            inProgress = true
            val cancel = CancellationSignal()
            // The caller gets the signal before the prompt opens, so it can cancel the prompt
            // later.
            onSignal(cancel)
            val prompt = BiometricPrompt.Builder(activity)
                .setTitle("Unlock HexaHome")
                .setSubtitle("Use your fingerprint, face, or phone PIN")
                .setAllowedAuthenticators(authenticators())
                .build()
            // Callbacks are posted to the activity's main executor, so onSuccess and onError run
            // on the main thread.
            prompt.authenticate(cancel, ContextCompat.getMainExecutor(activity),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
                        inProgress = false; onSuccess()
                    }
                    override fun onAuthenticationError(code: Int, msg: CharSequence?) {
                        inProgress = false
                        val cancelled = code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                                code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                                code == ERROR_NEGATIVE_BUTTON
                        // Cancellation gives ""; other errors pass on the system message, or
                        // RETRY_MESSAGE when that message is null or blank.
                        onError(if (cancelled) "" else msg?.toString().orEmpty().ifBlank {
                            RETRY_MESSAGE
                        })
                    }
                })
            // True only means the prompt was opened; the result comes later through the callbacks.
            true
        } catch (_: Throwable) { inProgress = false; false }
    }
}
