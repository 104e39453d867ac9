/*
 * Shows a web page in a WebView, and loads its start URL only after PhoneLock lets the user in or
 * when the phone has no lock to check. onCreate sets up the view, the progress bar and the
 * HexaHome bridge but loads nothing. onResume starts the unlock unless the page is already open or
 * a PhoneLock prompt is still up. A failed attempt shows a dialog whose Unlock button runs the
 * same path again. A cancellation closes the screen, and onDestroy cancels any prompt through the
 * kept signal.
 */
package obtaria.com.hexahome

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.CancellationSignal
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import org.json.JSONArray
import org.json.JSONObject

/**
 * The web app in a WebView, opened once the phone's own lock lets the user in; the page reaches
 * the accounts signed in on this phone through its `HexaHome` bridge.
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    /**
     * Only open() sets this, so once the page has loaded, later resumes never ask again.
     */
    private var unlocked = false
    /**
     * Filled by the last callback given to PhoneLock.start, and null until PhoneLock calls it.
     */
    private var signal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val progress = findViewById<ProgressBar>(R.id.progress)!!
        web = findViewById(R.id.web)!!
        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView.
        web.webViewClient = WebViewClient()
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // At 40 the bar shows 40 and stays visible, and at 100 it is hidden.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        // Registered before any loadUrl, so the first page already finds the HexaHome object.
        web.addJavascriptInterface(Bridge(), "HexaHome")
    }

    override fun onResume() {
        super.onResume()
        if (!unlocked && !PhoneLock.inProgress) unlock()
    }

    override fun onDestroy() {
        signal?.cancel()
        super.onDestroy()
    }

    private fun unlock() {
        // With no usable lock the page opens at once, without a prompt.
        if (!PhoneLock.available(this)) return open()
        // An empty message is a cancellation: the user left, so the screen closes.
        val asked = PhoneLock.start(this, ::open, { if (it.isEmpty()) finish() else locked(it) }, { signal = it })
        // A false return means no prompt was raised, so the dialog offers another try.
        if (!asked) locked(PhoneLock.RETRY_MESSAGE)
    }

    private fun locked(message: String) {
        // Pressing Unlock calls unlock() again, so a check made after the lock became unavailable
        // opens the page.
        AlertDialog.Builder(this).setMessage(message).setPositiveButton("Unlock") { _, _ -> unlock() }.show()
    }

    private fun open() {
        unlocked = true
        web.loadUrl(getString(R.string.start_url))
    }

    /** The page's bridge to [HomeAccounts]: one method per call, under the same name. */
    inner class Bridge {
        /**
         * The outer activity, passed to HomeAccounts as its Context.
         */
        private val context get() = this@MainActivity

        @JavascriptInterface
        fun save(userId: String, name: String, email: String, company: String, role: String, token: String) =
            HomeAccounts.save(context, HomeAccounts.Account(userId, name, email, company, role, token))

        @JavascriptInterface
        fun list() = JSONArray(HomeAccounts.list(context).map(::json)).toString()

        @JavascriptInterface
        fun active() = HomeAccounts.active(context)?.let { json(it).toString() } ?: ""

        @JavascriptInterface
        fun setActive(userId: String) = HomeAccounts.setActive(context, userId)

        @JavascriptInterface
        fun remove(userId: String) = HomeAccounts.remove(context, userId)

        @JavascriptInterface
        fun removeToken(token: String) = HomeAccounts.removeToken(context, token)

        private fun json(account: HomeAccounts.Account) =
            JSONObject().put("user_id", account.userId).put("label", account.label()).put("token", account.token)
    }
}
