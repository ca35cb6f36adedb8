/*
 * Gates an autofill authentication request behind a device unlock, then returns a Dataset holding
 * the saved login. onResume posts one beginUnlock, which tries startSystemUnlock and falls back to
 * the keyguard credential screen launched through the keyguard launcher; either success path runs
 * revealAndFill. That method fetches the password on a worker thread through ClockApi and hands it
 * to deliver on the UI thread. The finished flag lets deliver and finishCancelled set a result
 * only once, and field ids come from intent extras or, failing those, from AutofillHandoff by
 * entry id.
 */
package obtaria.com.clock.app

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.service.autofill.Dataset
import android.view.WindowManager
import android.view.autofill.AutofillId
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle

import kotlinx.coroutines.runBlocking

/**
 * Asks for the device unlock before filling a saved password into an autofill request.
 * The system unlock prompt is tried first; the keyguard credential screen is the fallback.
 */
class AutofillUnlockActivity : ComponentActivity() {

    /**
     * Only RESULT_OK from the credential screen proceeds to the fill; any other code, such as a
     * back press, ends the request cancelled. It is registered as a field because the Activity
     * Result API requires registration before the activity starts.
     */
    private val keyguard = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        deviceUnlockInProgress = false
        when {
            result.resultCode == RESULT_OK -> revealAndFill()
            else -> finishCancelled()
        }
    }

    /**
     * Set once the unlock has started, so later resumes, for example when the credential screen
     * returns, do not prompt again.
     */
    private var asked = false

    /**
     * True once a result has been set, so a late callback cannot set a second one.
     */
    private var finished = false
    /**
     * Cancellation handle passed back by startSystemUnlock; onDestroy cancels it unless a result
     * was already delivered.
     */
    private var signal: CancellationSignal? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the window out of screenshots and the recents preview while the password is on
        // screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Dataset and AutofillId need API 26, and without a positive entry id or at least one
        // target field there is nothing to fill.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || entryId() <= 0 || (passwordId() == null && usernameId() == null)) {
            finishCancelled()
            return
        }
        setContentView(R.layout.activity_autofill_unlock)
    }

    override fun onResume() {
        super.onResume()
        if (asked) return
        // Deferred until after the window is laid out; the check inside catches a finish or pause
        // that happened in between.
        window.decorView.post {
            if (asked || isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@post
            asked = true
            beginUnlock()
        }
    }

    override fun onDestroy() {
        if (!finished) signal?.cancel()
        deviceUnlockInProgress = false
        super.onDestroy()
    }

    private fun beginUnlock() {
        signal?.cancel()
        // Arguments in order: success callback, failure callback with a reason string, receiver
        // for the cancellation signal, and the prompt subtitle.
        val started = startSystemUnlock(
            this,
            {
                deviceUnlockInProgress = false
                if (!finished) revealAndFill()
            },
            { reason ->
                deviceUnlockInProgress = false
                if (!finished) {
                    // A blank reason is treated as the user dismissing the prompt, so no fallback
                    // screen is offered.
                    if (reason.isBlank()) {
                        finishCancelled()
                    } else {
                        // Provider/cancellation errors still get the standard device
                        // credential screen if one has been configured.
                        openKeyguard()
                    }
                }
            },
            { signal = it },
            "Confirm to fill this password",
        )
        // A false return means the system prompt could not start, so the keyguard screen is tried
        // directly.
        if (!started) openKeyguard()
    }

    private fun openKeyguard() {
        val manager = getSystemService(KeyguardManager::class.java)
        val intent = manager?.createConfirmDeviceCredentialIntent(
            "Unlock HexaHub",
            "Confirm to fill this password",
        )
        // createConfirmDeviceCredentialIntent returns null when no secure lock is set, so the
        // request cannot be authenticated.
        if (intent == null) {
            toast("Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again.")
            finishCancelled()
            return
        }
        deviceUnlockInProgress = true
        keyguard.launch(intent)
    }

    /**
     * Runs after the unlock succeeds. The password is fetched from the server on a
     * background thread and then filled on the UI thread.
     */
    private fun revealAndFill() {
        findViewById<TextView>(R.id.autofill_status)?.text = "Opening the saved password…"
        val id = entryId()
        val passwordField = passwordId()
        // Rechecked here because revealAndFill is reached from the unlock callbacks and does not
        // rely on onCreate's check.
        if (id <= 0 || (passwordField == null && usernameId() == null)) {
            finishCancelled()
            return
        }
        // With only a username target no server call is needed, so deliver fills just the login
        // name.
        if (passwordField == null) {
            deliver(null, "")
            return
        }
        Thread {
            val prefs = getSharedPreferences("hexa_clock", MODE_PRIVATE)
            val token = prefs.getString("token", "").orEmpty()
            val baseUrl = prefs.getString("api_url", "").orEmpty()
            // Without a stored token or URL the call is skipped; a null result, like any exception
            // from the request, ends in the sign-in toast.
            val result = if (token.isBlank() || baseUrl.isBlank()) null else {
                try {
                    runBlocking {
                        ClockApi(baseUrl).post(
                            mapOf(
                                "action" to "passwords_reveal",
                                "token" to token,
                                "id" to id,
                                "log_action" to "autofill",
                            )
                        )
                    }
                } catch (_: Throwable) { null }
            }
            // Missing data or a missing password key gives an empty string, which the check below
            // treats as failure.
            val password = result?.data?.optString("password").orEmpty()
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (result == null || !result.success || password.isEmpty()) {
                    toast(result?.message?.takeIf(String::isNotBlank) ?: "Sign in to HexaHub, then try again.")
                    finishCancelled()
                } else {
                    deliver(passwordField, password)
                }
            }
        }.start()
    }

    private fun deliver(passwordField: AutofillId?, password: String) {
        // Sets finished first so any second call returns; it is reset in the empty case below so
        // finishCancelled is not blocked by its own guard.
        if (finished) return
        finished = true
        val presentation = RemoteViews(packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, "HexaHub")
            setTextViewText(R.id.autofill_subtitle, "Filled")
        }
        val usernameField = usernameId()
        val loginName = intent.getStringExtra(EXTRA_USERNAME).orEmpty()
        val focused = focusedId()
        var hasField = false
        val builder = Dataset.Builder(presentation).apply {
            if (usernameField != null && loginName.isNotBlank()) {
                setValue(usernameField, AutofillValue.forText(loginName))
                hasField = true
            }
            if (passwordField != null && password.isNotEmpty()) {
                setValue(passwordField, AutofillValue.forText(password))
                hasField = true
                // A focused field that is neither target also receives the password.
                if (focused != null && focused != passwordField && focused != usernameField) {
                    setValue(focused, AutofillValue.forText(password))
                }
            } else if (focused != null && focused != usernameField) {
                if (loginName.isNotBlank()) {
                    setValue(focused, AutofillValue.forText(loginName))
                    hasField = true
                }
            }
        }
        // Nothing could be filled: cancel instead of returning an empty dataset.
        if (!hasField) {
            finished = false
            finishCancelled()
            return
        }
        val dataset = builder.build()
        // Drops the handoff record for this entry only once a dataset is ready; the cancel path
        // keeps it.
        AutofillHandoff.forget(entryId())
        setResult(RESULT_OK, Intent().putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, dataset))
        finish()
    }

    private fun finishCancelled() {
        // Same one-shot guard as deliver: whichever runs first sets the result.
        if (finished) return
        finished = true
        setResult(RESULT_CANCELED)
        finish()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    private fun entryId(): Int = intent.getIntExtra(EXTRA_ENTRY_ID, 0)
    /**
     * The intent extra wins, and AutofillHandoff is consulted by entry id only when it is absent;
     * usernameId and focusedId look up their ids the same way.
     */
    private fun passwordId(): AutofillId? =
        parcel(EXTRA_PASSWORD_ID) ?: AutofillHandoff.targets(entryId())?.passwordId
    private fun usernameId(): AutofillId? =
        parcel(EXTRA_USERNAME_ID) ?: AutofillHandoff.targets(entryId())?.usernameId
    private fun focusedId(): AutofillId? =
        parcel(EXTRA_FOCUSED_ID) ?: AutofillHandoff.targets(entryId())?.focusedId
    private fun parcel(key: String): AutofillId? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(key, AutofillId::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(key)
        }

    companion object {
        const val EXTRA_ENTRY_ID = "hexa_entry_id"
        const val EXTRA_USERNAME = "hexa_username"
        const val EXTRA_PASSWORD_ID = "hexa_password_id"
        const val EXTRA_USERNAME_ID = "hexa_username_id"
        const val EXTRA_FOCUSED_ID = "hexa_focused_id"
    }
}
