/*
 * Gates the app behind the phone's own unlock by showing a Compose lock screen that asks the
 * system to confirm a biometric or device credential, and calls onUnlocked on success. On Android
 * 11 and later, startSystemUnlock shows a BiometricPrompt. When it returns false, because the API
 * level is lower or building or starting the prompt threw, the screen falls back to the keyguard
 * confirm-credential intent through an activity-result launcher. The top-level
 * deviceUnlockInProgress flag is set while either prompt is up and is cleared on success, error,
 * activity result, failure or disposal. The screen starts a prompt once by itself after its
 * activity reaches RESUMED, and again on each Unlock tap.
 */
package obtaria.com.clock.app

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.CancellationSignal
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.HexaNavy
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaTeal
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Asks BiometricManager whether the shared authenticator mask can be used now; any exception it
 * throws is turned into false, so callers get "unavailable" instead of a crash.
 */
fun deviceUnlockAvailable(context: Context): Boolean =
    runCatching {
        BiometricManager.from(context).canAuthenticate(deviceUnlockAuthenticators()) ==
            BiometricManager.BIOMETRIC_SUCCESS
    }.getOrDefault(false)

/**
 * Shared by the availability check and by the prompt builder, so both always ask for the same
 * authenticators; the mask depends on the API level.
 */
@Suppress("DEPRECATION")
fun deviceUnlockAuthenticators(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        BiometricManager.Authenticators.BIOMETRIC_WEAK or
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
    } else {
        BiometricManager.Authenticators.DEVICE_CREDENTIAL
    }

@Composable
fun AppLockScreen(
    onUnlocked: () -> Unit,
    onSignOut: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Null when the composition's context is not an Activity; the automatic prompt is then skipped
    // and tapping Unlock only shows the retry message.
    val activity = LocalContext.current as? Activity
    var message by remember { mutableStateOf("") }
    // Holds the signal of the latest BiometricPrompt so that a new attempt or leaving composition
    // can cancel it.
    var cancellation by remember { mutableStateOf<CancellationSignal?>(null) }

    // Any result other than RESULT_OK, such as backing out of the credential screen, leaves the
    // screen locked with no message.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        deviceUnlockInProgress = false
        if (result.resultCode == Activity.RESULT_OK) {
            onUnlocked()
        }
    }

    // KeyguardManager returns a null intent when the phone has no secure lock set up, which is why
    // that case shows the "set a PIN" message rather than a generic error.
    fun launchKeyguard() {
        val intent = activity?.getSystemService(KeyguardManager::class.java)
            ?.createConfirmDeviceCredentialIntent(
                "Unlock HexaHub",
                "Use your fingerprint, face, or phone PIN",
            )
        if (activity == null || intent == null) {
            finishPrompt()
            message = "Set a PIN, pattern, fingerprint, or face unlock on this phone, then try again."
        } else {
            message = ""
            deviceUnlockInProgress = true
            launcher.launch(intent)
        }
    }

    // Cancels a prompt that may still be showing before starting another, so repeated taps do not
    // leave an earlier prompt running. Clearing the message first means a blank error, such as a
    // user cancel, leaves the screen without text.
    fun launch(activity: Activity?) {
        if (activity == null) {
            message = "Couldn't open phone security. Tap Unlock to try again."
            return
        }
        cancellation?.cancel()
        message = ""
        val started = startSystemUnlock(
            activity = activity,
            onSuccess = {
                finishPrompt()
                onUnlocked()
            },
            onError = { error ->
                finishPrompt()
                if (error.isNotBlank()) {
                    message = error
                }
            },
            onCancelSignal = { cancellation = it },
        )
        // A false result means API below R or a thrown exception, so the keyguard intent is tried
        // instead.
        if (!started) launchKeyguard()
    }

    // Keyed on activity, so it runs again if the screen is recomposed with a different activity.
    LaunchedEffect(activity) {
        val current = activity ?: return@LaunchedEffect
        // Wait until the activity is resumed before showing the system prompt.
        if (current is ComponentActivity &&
            !current.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            // Suspends until ON_RESUME. The observer removes itself when it resumes the
            // continuation, and invokeOnCancellation removes it if the effect leaves composition
            // first. The isActive check keeps a later resume from touching a finished
            // continuation.
            suspendCancellableCoroutine<Unit> { continuation ->
                lateinit var observer: LifecycleEventObserver
                observer = LifecycleEventObserver { _, event ->
                    if (event == Lifecycle.Event.ON_RESUME && continuation.isActive) {
                        current.lifecycle.removeObserver(observer)
                        continuation.resume(Unit)
                    }
                }
                current.lifecycle.addObserver(observer)
                continuation.invokeOnCancellation {
                    current.lifecycle.removeObserver(observer)
                }
            }
        }
        launch(current)
    }

    // Cancels a pending prompt and clears the flag when the screen leaves composition, so the flag
    // cannot stay true after the lock screen is gone.
    DisposableEffect(Unit) {
        onDispose {
            cancellation?.cancel()
            deviceUnlockInProgress = false
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(HexaMint)
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(72.dp))
        Image(
            painter = painterResource(R.drawable.hexa_piper_logo),
            contentDescription = "HexaHub",
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .padding(8.dp),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.height(22.dp))
        Text(
            text = "HexaHub is locked",
            color = HexaNavy,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Confirm with this phone’s fingerprint, face, or PIN. Your HexaHub login stays until you sign out.",
            color = HexaMuted,
            textAlign = TextAlign.Center,
        )
        // An empty or blank message hides both the spacer and the text, so the layout closes up.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = message,
                color = HexaNavy,
                textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(28.dp))
        Button(
            onClick = {
                launch(activity)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = HexaTeal),
        ) {
            Text(
                text = "Unlock",
                fontWeight = FontWeight.Bold,
            )
        }
        TextButton(onClick = onSignOut) {
            Text(
                text = "Sign out",
                color = HexaNavy,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Called before onUnlocked or before setting a message, so the flag is already false when the
 * caller reacts.
 */
private fun finishPrompt() {
    deviceUnlockInProgress = false
}

@Volatile
var deviceUnlockInProgress = false

fun startSystemUnlock(
    activity: Activity,
    onSuccess: () -> Unit,
    onError: (String) -> Unit,
    onCancelSignal: (CancellationSignal) -> Unit,
    subtitle: String = "Use your fingerprint, face, or phone PIN",
): Boolean {
    // Returns without touching the flag below API 30, which lets the caller fall back to the
    // keyguard intent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
    return runCatching {
        // Set before the prompt is built, so the flag already reads true while it appears; the
        // onFailure at the end resets it if building or authenticate throws, and the call then
        // returns false.
        deviceUnlockInProgress = true
        // Handed to the caller before authenticate runs, so the caller can cancel this prompt even
        // while it is still opening.
        val cancel = CancellationSignal().also(onCancelSignal)
        @Suppress("DEPRECATION")
        val prompt = BiometricPrompt.Builder(activity)
            .setTitle("Unlock HexaHub")
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(deviceUnlockAuthenticators())
            .build()
        prompt.authenticate(
            cancel,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    onSuccess()
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                    // These three codes mean the prompt was dismissed by the user or cancelled.
                    // They are sent as an empty string, which the lock screen treats as "show
                    // nothing". For example, a cancel after a new tap called cancel() on the old
                    // signal adds no error text.
                    val userCancelled =
                        errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED ||
                            errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ||
                            errorCode == BiometricPrompt.BIOMETRIC_ERROR_NEGATIVE_BUTTON
                    onError(
                        if (userCancelled) {
                            ""
                        } else {
                            // Any other error shows the system's own text, or the fixed retry
                            // message when that text is null or blank.
                            errString?.toString()?.takeIf(String::isNotBlank)
                                ?: "Couldn't open phone security. Tap Unlock to try again."
                        },
                    )
                }
            },
        )
    }.onFailure { deviceUnlockInProgress = false }.isSuccess
}
