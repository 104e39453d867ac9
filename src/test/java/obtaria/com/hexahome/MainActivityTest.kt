/*
 * Runs MainActivity under Robolectric, finishing or failing the biometric prompt through
 * ShadowBiometricPrompt and reading the loaded URL from the WebView's shadow. Each launch runs
 * through onResume, so the prompt is already up when the test starts. settle() then runs whatever
 * is queued on the main looper before the checks. The bridge tests fetch the object registered as
 * HexaHome and call it the way the page would.
 */
package obtaria.com.hexahome

import android.app.AlertDialog
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    // PhoneLock is an object: its flag outlives the prompt that an earlier test left up.
    @Before fun noPrompt() { PhoneLock.inProgress = false }

    /**
     * setup() drives create, start and resume, so unlock() has already run when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun web(activity: MainActivity) = activity.findViewById<WebView>(R.id.web)
    private fun loaded(activity: MainActivity) = shadowOf(web(activity)).lastLoadedUrl
    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun thePageOpensOnlyOnceThePhoneLockLetsTheUserIn() {
        val activity = launch().get()
        assertEquals("Unlock HexaHome", ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        // Before authentication succeeds nothing is loaded, so the last loaded URL is still null.
        assertNull(loaded(activity))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        assertEquals(app.getString(R.string.start_url), loaded(activity))
    }

    @Test fun withoutAScreenLockThePageOpensAtOnce() {
        // The biometric manager reports that it cannot authenticate, so launch alone loads the
        // URL, with no prompt and no settle.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertEquals(app.getString(R.string.start_url), loaded(launch().get()))
    }

    @Test fun anErrorShowsItsMessageAndUnlockAsksAgain() {
        val activity = launch().get()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts")
        settle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The error text reaches the dialog unchanged.
        assertEquals("Too many attempts", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Unlock raises a new prompt, and the page stays unloaded.
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(loaded(activity))
    }

    @Test fun cancellingClosesTheScreen() {
        val activity = launch().get()
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        settle()
        // A user cancellation calls finish() instead of showing a dialog.
        assertTrue(activity.isFinishing)
    }

    @Test fun destroyingTheScreenCancelsThePrompt() {
        // Destroying runs onDestroy, which cancels the stored signal; after settling, the flag has
        // gone back to false.
        launch().destroy()
        settle()
        assertEquals(false, PhoneLock.inProgress)
    }

    @Test fun progressShowsWhileThePageLoads() {
        val activity = launch().get()
        val progress = activity.findViewById<ProgressBar>(R.id.progress)!!
        val chrome = shadowOf(web(activity)).webChromeClient
        // Calls the chrome client directly, so no page load is needed to drive the bar.
        chrome.onProgressChanged(web(activity), 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        chrome.onProgressChanged(web(activity), 100)
        assertEquals(View.GONE, progress.visibility)
    }

    private fun bridge() = shadowOf(web(launch().get())).getJavascriptInterface("HexaHome") as MainActivity.Bridge

    @Test fun thePageSavesAndListsAccounts() {
        val home = bridge()
        assertEquals("", home.active())
        home.save("u1", "Ann", "ann@example.com", "Acme", "owner", "t1")
        home.save("u2", "", "bob@example.com", "", "tenant", "t2")
        // u3 has an empty token and so never appears. The valid saves list newest first, u2 then
        // u1, and the newest valid save, u2, is active.
        home.save("u3", "Cy", "", "", "", "")
        val bob = """{"user_id":"u2","label":"bob@example.com · tenant","token":"t2"}"""
        assertEquals("""[$bob,{"user_id":"u1","label":"Ann · Acme","token":"t1"}]""", home.list())
        assertEquals(bob, home.active())
    }

    @Test fun thePageSwitchesAndSignsOutAccounts() {
        val home = bridge()
        listOf("u1", "u2", "u3").forEach { home.save(it, it, "", "", "", "t-$it") }
        home.setActive("u1")
        assertEquals("u1", JSONObject(home.active()).getString("user_id"))
        home.remove("u1")
        // The list is u3, u2, u1. Removing the active u1 makes the first one left, u3, active.
        assertEquals("u3", JSONObject(home.active()).getString("user_id"))
        home.removeToken("t-u2")
        // removeToken drops u2 by its token, which leaves u3. Its label is just the name, since
        // its email, company and role are empty.
        assertEquals("""[{"user_id":"u3","label":"u3","token":"t-u3"}]""", home.list())
    }
}
