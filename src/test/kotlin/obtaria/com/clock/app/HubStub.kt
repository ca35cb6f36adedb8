package obtaria.com.clock.app

import android.app.Activity
import android.app.Application
import android.app.Instrumentation
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.ViewStructure
import android.widget.EditText
import android.widget.LinearLayout
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowBroadcastReceiver
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Runs stubs/hub_server.py (the hub's stand-in) on a free port for one test and points the app's
 * api_url preference at it before the activity starts; with a session (email to password) the app
 * opens signed in as that person, and prepare runs before the activity starts.
 */
class HubStub(
    private val session: Pair<String, String>? = null,
    private val kiosk: Boolean = false,
    private val prepare: HubStub.() -> Unit = {},
) : ExternalResource() {
    lateinit var url: String
    private var process: Process? = null

    public override fun before() {
        val started = ProcessBuilder("python3", File("stubs/hub_server.py").absolutePath, "--port", "0")
            .redirectErrorStream(true).start()
        process = started
        val line = started.inputStream.bufferedReader().readLine() ?: error("the hub stand-in did not start")
        url = "http://127.0.0.1:${line.removePrefix("PORT ").trim()}/"
        prefs().edit().clear().putString("api_url", url).commit()
        // Robolectric's network has no internet capability until it is given one.
        val connectivity = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // A phone without a screen lock unless a test sets one, so the app lock stays away.
        Shadow.extract<ShadowBiometricManager>(ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The phone creates the manifest's providers as the app starts; Robolectric leaves them out.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        session?.let { (email, password) -> signedIn(email, password, kiosk) }
        prepare()
    }

    public override fun after() {
        process?.destroy()
        // What the test left on the main thread runs before Robolectric clears it: a dropped run
        // would leave Compose's global snapshot unapplied and the next test never idle.
        shadowOf(Looper.getMainLooper()).idle()
        IdlingRegistry.getInstance().resources.filterIsInstance<MainThreadCoroutines>().forEach { it.close() }
    }

    fun prefs() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("hexa_clock", Context.MODE_PRIVATE)

    /** One call to the stand-in, as another person or device would make it. */
    fun post(vararg fields: Pair<String, Any?>): JSONObject {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"; connection.doOutput = true
        connection.outputStream.use { it.write(JSONObject(fields.toMap()).toString().toByteArray()) }
        return JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    fun token(email: String, password: String): String =
        post("action" to "login", "email" to email, "password" to password).getJSONObject("data").getString("token")

    /** The stand-in stops answering for some seconds, as a network that is down would. */
    fun pause(seconds: Int): JSONObject = post("action" to "debug_pause", "token" to prefs().getString("token", ""), "seconds" to seconds)

    /** Stores a session as a sign-in would, so the app opens signed in. */
    fun signedIn(email: String, password: String, kiosk: Boolean = false): String {
        val token = token(email, password)
        prefs().edit().putString("token", token).putBoolean("kiosk", kiosk).commit()
        return token
    }
}

/**
 * Answers a picker the app opened as the phone would: a new document in dir under its suggested
 * title, or a small photo written there. The app gets the file's Uri; other requests get no answer.
 */
fun Activity.answerPicker(request: Intent, dir: File): File? {
    dir.mkdirs()
    val file = when (request.action) {
        Intent.ACTION_CREATE_DOCUMENT -> File(dir, request.getStringExtra(Intent.EXTRA_TITLE).orEmpty())
        Intent.ACTION_GET_CONTENT -> File(dir, "photo.png").apply {
            val photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(15, 157, 145)) }
            outputStream().use { photo.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        else -> return null
    }
    val uri = Uri.fromFile(file)
    shadowOf(contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
    shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    return file
}

/** Waits until the manifest's receiver of that class has finished the broadcast it was last sent. */
fun awaitReceiver(className: String) {
    shadowOf(Looper.getMainLooper()).idle()
    val app = ApplicationProvider.getApplicationContext<Application>()
    val instance = shadowOf(app).registeredReceivers.single { it.broadcastReceiver.javaClass.name == className }.broadcastReceiver
    val result = Shadow.extract<ShadowBroadcastReceiver>(instance).originalPendingResult
    Shadow.extract<ShadowBroadcastPendingResult>(result).future.get(10, TimeUnit.SECONDS)
}

/** Taps the notification with that title: its intent reaches this running activity as the phone delivers it. */
fun Activity.tapNotification(title: String) {
    val notifications = shadowOf(getSystemService(NotificationManager::class.java)).allNotifications
    val intent = shadowOf(notifications.single { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() == title }.contentIntent).savedIntent
    runOnUiThread { Instrumentation().callActivityOnNewIntent(this, intent) }
}

/** The phone has a screen lock, as a person sets one in its settings. */
fun phoneLock() = Shadow.extract<ShadowBiometricManager>(
    ApplicationProvider.getApplicationContext<Context>().getSystemService(BiometricManager::class.java),
).setCanAuthenticate(true)

/** A phone without a screen lock answers the open unlock prompt with its error. */
fun noScreenLock() = ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL, "No PIN set")

/** The app goes to the background and comes back. */
fun ActivityScenario<*>.leaveAndReturn() {
    moveToState(Lifecycle.State.CREATED)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    moveToState(Lifecycle.State.RESUMED)
}

/** Another app's sign-in form on a page of the given site. */
fun loginForm(site: String): Pair<Activity, List<EditText>> {
    val form = Robolectric.buildActivity(Activity::class.java).setup().get()
    val user = EditText(form).apply { setAutofillHints(View.AUTOFILL_HINT_USERNAME) }
    val password = EditText(form).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
    val page = object : LinearLayout(form) {
        override fun onProvideAutofillStructure(structure: ViewStructure, flags: Int) {
            super.onProvideAutofillStructure(structure, flags)
            structure.setWebDomain(site)
        }
    }
    page.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
    page.addView(user); page.addView(password)
    form.setContentView(page)
    shadowOf(Looper.getMainLooper()).idle()
    return form to listOf(user, password)
}

/** The code that the screen shows after "Debug code: ". */
fun ComposeTestRule.debugCode(): String {
    waitForText("Debug code: ", substring = true)
    val hint = onAllNodesWithText("Debug code: ", substring = true).fetchSemanticsNodes().first()
    return hint.config[SemanticsProperties.Text].first().text.substringAfter("Debug code: ")
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000, substring: Boolean = false) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the clickable node that shows text or is described by it (a button, a menu item, an icon). */
fun ComposeTestRule.clickText(text: String) {
    val matcher = (hasText(text) or hasContentDescription(text)) and hasClickAction()
    waitUntil(10_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(matcher).onFirst().showing().performClick(); waitForIdle()
}

/** Scrolls the node into view where it sits in a scrolling list. */
fun SemanticsNodeInteraction.showing(): SemanticsNodeInteraction = try { performScrollTo() } catch (e: AssertionError) { this }

fun ComposeTestRule.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

fun ComposeTestRule.typeInto(label: String, text: String) { waitForText(label); field(label).showing().performTextReplacement(text) }

/**
 * The app's coroutines as on the phone's main thread: they queue on this dispatcher, which runs on
 * the main thread each time the test waits for the app to be idle.
 */
private class MainThreadCoroutines : IdlingResource {
    val dispatcher = StandardTestDispatcher()
    // A write outside the app's coroutines (a click, typed text) is applied at the next run, as
    // Compose applies it on the phone's main thread.
    private val writes = Snapshot.registerGlobalWriteObserver {
        dispatcher.dispatch(EmptyCoroutineContext, Runnable { Snapshot.sendApplyNotifications() })
    }
    override fun getName() = "app coroutines"
    override fun isIdleNow() = true.also { dispatcher.scheduler.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
    fun close() { writes.dispose(); IdlingRegistry.getInstance().unregister(this) }
}

/** The effect context of a compose rule whose app coroutines resume on the main thread. */
fun mainThreadCoroutines(): CoroutineContext = MainThreadCoroutines().also { IdlingRegistry.getInstance().register(it) }.dispatcher

/** MainActivity under test, its coroutines resuming on the main thread. */
@OptIn(ExperimentalTestApi::class)
fun appRule() = createAndroidComposeRule<MainActivity>(mainThreadCoroutines())
