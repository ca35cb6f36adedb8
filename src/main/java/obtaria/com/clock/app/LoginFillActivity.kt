/*
 * Opens a saved login's website in an embedded WebView and fills in its username and password
 * after the user confirms with the device lock. The flow runs in this order. onCreate checks the
 * intent extras and sets up the view. onResume waits one frame and then starts the unlock through
 * beginUnlock, which falls back to openKeyguard. revealAndOpen fetches the password on a worker
 * thread and then loads the page. onPageFinished runs inject at once and again after 700 and 1800
 * ms. inject fills only when the current host matches the saved URL, runs the script built by
 * fillScript, and turns the word it returns into a status line. The password field is shared by
 * these steps and cleared in onDestroy.
 */
package obtaria.com.clock.app

import android.app.KeyguardManager
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Öffnet die Website eines gespeicherten Logins und füllt Benutzer und Passwort
 * nach der Geräte-Entsperrung in die Anmeldefelder ein.
 */
class LoginFillActivity : AppCompatActivity() {

    /**
     * Set in onCreate only when the layout provides the view and cleared in onDestroy, so every
     * later use goes through a null check.
     */
    private var webView: WebView? = null
    /**
     * Empty until revealAndOpen receives a non-empty password; inject treats an empty value as not
     * yet unlocked.
     */
    private var password: String = ""
    /**
     * Set once the prompt has been requested, because onResume runs again when the system prompt
     * returns and must not ask a second time.
     */
    private var asked = false
    /**
     * Set at the start of revealAndOpen so that a second success callback cannot fetch the
     * password again.
     */
    private var ready = false
    private var finished = false
    /**
     * Cancellation handle passed back through startSystemUnlock's third callback; it is cancelled
     * before a new attempt and in onDestroy.
     */
    private var signal: CancellationSignal? = null

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single shared Runnable, so removeCallbacks can drop every pending retry from an earlier
     * page load.
     */
    private val laterFill = Runnable { inject(manual = false) }

    private val keyguard =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
            deviceUnlockInProgress = false
            if (res.resultCode == RESULT_OK) {
                revealAndOpen()
            } else {
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window, which may show the filled form, out of screenshots and the
        // recents thumbnail.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        val entryId = entryId()
        val url = pageUrl()
        // Rejects an id at or below zero, including the 0 default for a missing extra, and any URL
        // without an http or https scheme. For example, "example.com/login" ends here.
        if (entryId <= 0 || !(url.startsWith("https://") || url.startsWith("http://"))) {
            toast("Save the password with a full website address, then try again.")
            finish()
            return
        }

        setContentView(R.layout.activity_login_fill)
        findViewById<TextView>(R.id.login_fill_title).text =
            intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "Saved login" }
        findViewById<Button>(R.id.login_fill_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.login_fill_again).setOnClickListener { inject(manual = true) }

        // Without a WebView in the layout the unlock still runs, but loadUrl and inject then do
        // nothing.
        val view = findViewById<WebView>(R.id.login_fill_web) ?: return
        webView = view
        prepareWeb(view)
    }

    override fun onResume() {
        super.onResume()
        // Only asks until the prompt has been requested or the password revealed.
        if (!asked && !ready) {
            // Einen Frame warten, bevor die Entsperrung angefragt wird.
            window.decorView.post {
                // The flags are checked again because they can change in the frame between posting
                // and running; the prompt starts only while the activity is still resumed.
                if (asked || ready || isFinishing) return@post
                if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                    asked = true
                    beginUnlock()
                }
            }
        }
    }

    override fun onDestroy() {
        // Cancels a pending prompt and drops queued fill retries before the view is destroyed, so
        // laterFill cannot reach a dead WebView.
        signal?.cancel()
        deviceUnlockInProgress = false
        handler.removeCallbacksAndMessages(null)
        password = ""
        webView?.let { view ->
            view.stopLoading()
            (view.parent as? ViewGroup)?.removeView(view)
            // The view is detached from its parent before destroy.
            view.destroy()
        }
        webView = null
        super.onDestroy()
    }

    private fun beginUnlock() {
        // Cancels an earlier prompt's signal before requesting a new one.
        signal?.cancel()
        val started = startSystemUnlock(
            this,
            {
                deviceUnlockInProgress = false
                if (!finished) revealAndOpen()
            },
            { msg ->
                deviceUnlockInProgress = false
                if (finished) return@startSystemUnlock
                // A blank error message closes the activity; a non-blank one falls back to the
                // device credential screen.
                if (msg.isBlank()) finish() else openKeyguard()
            },
            { signal = it },
            "Confirm to fill this login",
        )
        // If the system prompt could not be started, the credential screen is used directly.
        if (!started) openKeyguard()
    }

    private fun openKeyguard() {
        val km = getSystemService(KeyguardManager::class.java)
        val intent = km?.createConfirmDeviceCredentialIntent(
            "Unlock HexaHub",
            "Confirm to fill this login",
        )
        // createConfirmDeviceCredentialIntent returns null when no secure lock screen is set, so
        // the flow ends with a hint.
        if (intent == null) {
            toast("Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again.")
            finish()
            return
        }
        // Marks the credential screen as open; the result callback or onDestroy clears it.
        deviceUnlockInProgress = true
        keyguard.launch(intent)
    }

    private fun revealAndOpen() {
        // Only the first successful unlock gets past this check.
        if (ready || finished) return
        ready = true
        status("Opening the saved password…")
        // The id is read on the main thread before the worker starts.
        val id = entryId()
        // The request runs on a plain thread through runBlocking, so the main thread never waits;
        // results return through runOnUiThread.
        Thread {
            val prefs = getSharedPreferences("hexa_clock", MODE_PRIVATE)
            val token = prefs.getString("token", "").orEmpty()
            val apiUrl = prefs.getString("api_url", "").orEmpty()
            // A missing token or API URL skips the request and gives null, which is handled like a
            // failed request.
            val result = if (token.isBlank() || apiUrl.isBlank()) null
            else runCatching {
                runBlocking {
                    ClockApi(apiUrl).post(
                        mapOf(
                            "action" to "passwords_reveal",
                            "token" to token,
                            "id" to id,
                            "log_action" to "autofill",
                        ),
                    )
                }
            }.getOrNull()
            // A missing data object or password field gives an empty string, which counts as
            // failure below.
            val pw = result?.data?.optString("password").orEmpty()
            runOnUiThread {
                // The activity may have closed while the request ran.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (result == null || !result.success || pw.isEmpty()) {
                    // Shows the server's message when it is not blank, else a generic sign-in
                    // hint.
                    toast(result?.message?.takeIf { it.isNotBlank() } ?: "Sign in to HexaHub, then try again.")
                    finish()
                    return@runOnUiThread
                }
                password = pw
                findViewById<Button>(R.id.login_fill_again).isEnabled = true
                status("Loading the website…")
                // The page loads only after the password is in memory, so the first onPageFinished
                // already has something to fill.
                webView?.loadUrl(pageUrl())
            }
        }.start()
    }

    private fun prepareWeb(view: WebView) {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Third-party cookies are accepted for this view so that cookies set inside frames
            // from other sites are kept.
            setAcceptThirdPartyCookies(view, true)
        }
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = false
            // Removing "; wv" from the default agent string drops the WebView marker from
            // requests.
            userAgentString = userAgentString.replace("; wv", "")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = true
            }
        }
        view.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView follow every link and redirect itself; inject
            // checks the host before any fill.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) = false

            override fun onPageFinished(view: WebView?, url: String?) {
                status("Looking for the login boxes…")
                // Each load gets at most one immediate attempt plus the two delayed ones, which
                // catch forms drawn by script after the page finished loading.
                handler.removeCallbacks(laterFill)
                inject(manual = false)
                handler.postDelayed(laterFill, 700)
                handler.postDelayed(laterFill, 1800)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?,
            ) {
                // Cancelling refuses to load the page with the failing certificate, so nothing is
                // filled there.
                handler?.cancel()
                status("This website’s security check failed, so the login was not filled.")
            }
        }
    }

    private fun inject(manual: Boolean) {
        val view = webView ?: return
        // Before the reveal there is nothing to fill; only a tap on the button reports this.
        if (password.isEmpty()) {
            if (manual) status("Confirm with your phone first.")
            return
        }
        if (!matchesSavedSite(view.url)) {
            status("This page is not the saved website, so the login was not filled.")
            return
        }
        view.evaluateJavascript(fillScript(username(), password)) { raw ->
            if (isFinishing || isDestroyed) return@evaluateJavascript
            // evaluateJavascript returns a JSON value, so a string arrives quoted, e.g.
            // "\"both\""; stripping the quotes gives the bare word.
            when (raw?.trim()?.trim('"')) {
                "both" -> status("Filled the username and password. You can sign in.")
                "pass" -> status("Filled the password. You can sign in.")
                "user" -> status("Filled the username. Tap Fill login if the password box appears next.")
                else -> if (manual || statusText().startsWith("Looking")) {
                    // Automatic retries replace only the "Looking…" status, so a later empty retry
                    // does not overwrite a successful fill message.
                    status("No login boxes yet. Tap Fill login when the sign-in form is on screen.")
                }
            }
        }
    }

    private fun status(text: String) {
        // A null-safe lookup, so a missing status view is ignored.
        findViewById<TextView>(R.id.login_fill_status)?.text = text
    }

    private fun statusText() =
        findViewById<TextView>(R.id.login_fill_status)?.text?.toString().orEmpty()

    private fun matchesSavedSite(current: String?): Boolean {
        val saved = Uri.parse(pageUrl())
        val now = Uri.parse(current ?: return false)
        val host = saved.host?.lowercase()?.removePrefix("www.") ?: return false
        val nowHost = now.host?.lowercase() ?: return false
        val nowHttps = now.scheme.equals("https", ignoreCase = true)
        // Only http and https pages qualify. A saved https address also rejects an http page,
        // while a saved http address accepts either.
        if (!nowHttps && !now.scheme.equals("http", ignoreCase = true)) return false
        if (saved.scheme.equals("https", ignoreCase = true) && !nowHttps) return false
        return nowHost == host || nowHost.endsWith(".$host")
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * A missing extra gives 0, which onCreate rejects.
     */
    private fun entryId() = intent.getIntExtra(EXTRA_ENTRY_ID, 0)
    private fun username() = intent.getStringExtra(EXTRA_USERNAME).orEmpty()
    /**
     * Trimmed so that leading spaces do not fail the scheme check in onCreate.
     */
    private fun pageUrl() = intent.getStringExtra(EXTRA_URL).orEmpty().trim()

    /**
     * Intent extra keys for starting this activity. The entry id and URL are required; the title
     * and username may be missing.
     */
    companion object {
        const val EXTRA_ENTRY_ID = "hexa_entry_id"
        const val EXTRA_TITLE = "hexa_title"
        const val EXTRA_USERNAME = "hexa_username"
        const val EXTRA_URL = "hexa_url"
    }
}

/** Setzt Benutzer + Passwort in sichtbare Felder im Seiten-DOM. */
internal fun fillScript(username: String, password: String): String = """
        (function(){
          function shown(el){
            if(!el || el.disabled) return false;
            var s = window.getComputedStyle(el);
            if(s.display==='none' || s.visibility==='hidden') return false;
            var r = el.getBoundingClientRect();
            return r.width > 0 && r.height > 0;
          }
          function write(el, value){
            var proto = window.HTMLInputElement.prototype;
            var desc = Object.getOwnPropertyDescriptor(proto, 'value');
            if(desc && desc.set) desc.set.call(el, value); else el.value = value;
            el.dispatchEvent(new Event('input', {bubbles:true}));
            el.dispatchEvent(new Event('change', {bubbles:true}));
          }
          var user = ${JSONObject.quote(username)};
          var pass = ${JSONObject.quote(password)};
          var inputs = [];
          function collect(doc){
            if(!doc) return;
            Array.prototype.slice.call(doc.querySelectorAll('input')).forEach(function(el){ inputs.push(el); });
            var frames = doc.querySelectorAll('iframe');
            for(var i=0;i<frames.length;i++){
              try { collect(frames[i].contentDocument); } catch(e) {}
            }
          }
          collect(document);
          var passwords = inputs.filter(function(el){
            return shown(el) && (el.type||'').toLowerCase()==='password' && (el.autocomplete||'')!=='new-password';
          });
          if(!passwords.length){
            passwords = inputs.filter(function(el){
              return shown(el) && (el.type||'').toLowerCase()==='password';
            });
          }
          var users = inputs.filter(function(el){
            if(!shown(el)) return false;
            var t = (el.type||'text').toLowerCase();
            if(t==='password'||t==='hidden'||t==='submit'||t==='button'||t==='checkbox'||t==='radio'||t==='file'||t==='image') return false;
            var blob = ((el.name||'')+' '+(el.id||'')+' '+(el.autocomplete||'')+' '+(el.placeholder||'')+' '+(el.getAttribute('aria-label')||'')).toLowerCase();
            return t==='email' || t==='text' || t==='tel' || blob.indexOf('user')>=0 || blob.indexOf('email')>=0 || blob.indexOf('login')>=0;
          });
          users.sort(function(a,b){
            function score(el){
              var blob = ((el.name||'')+' '+(el.id||'')+' '+(el.autocomplete||'')+' '+(el.placeholder||'')+' '+(el.type||'')).toLowerCase();
              var s = 0;
              if(blob.indexOf('user')>=0) s += 4;
              if(blob.indexOf('email')>=0) s += 4;
              if(blob.indexOf('login')>=0) s += 3;
              if((el.type||'').toLowerCase()==='email') s += 3;
              return s;
            }
            return score(b) - score(a);
          });
          var wroteUser = false;
          var wrotePass = false;
          if(users.length && user){ write(users[0], user); wroteUser = true; }
          if(passwords.length && pass){ write(passwords[0], pass); wrotePass = true; }
          if(wroteUser && wrotePass) return 'both';
          if(wroteUser) return 'user';
          if(wrotePass) return 'pass';
          return 'empty';
        })()
    """.trimIndent()
