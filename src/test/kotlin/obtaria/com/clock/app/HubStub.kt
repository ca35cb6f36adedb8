package obtaria.com.clock.app

import android.content.Context
import android.os.Looper
import android.hardware.biometrics.BiometricManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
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
        session?.let { (email, password) -> signedIn(email, password, kiosk) }
        prepare()
    }

    public override fun after() {
        process?.destroy()
        toastsOnNetworkThreads(false)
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

    /** Stores a session as a sign-in would, so the app opens signed in. */
    fun signedIn(email: String, password: String, kiosk: Boolean = false): String {
        val token = token(email, password)
        prefs().edit().putString("token", token).putBoolean("kiosk", kiosk).commit()
        return token
    }
}

fun ComposeTestRule.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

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

/** MainActivity under test. */
fun appRule() = createAndroidComposeRule<MainActivity>()

private var networkLoopers = false

/**
 * The test dispatcher resumes the app's coroutines on the network threads, where the phone resumes
 * them on its main thread: a test whose step ends in a Toast gives those threads a looper (the rule
 * takes them back after the test).
 */
fun toastsOnNetworkThreads(on: Boolean = true) = runBlocking {
    if (!on && !networkLoopers) return@runBlocking
    networkLoopers = on
    val all = CountDownLatch(64)
    repeat(64) {
        launch(Dispatchers.IO) {
            if (!on) Looper.myLooper()?.quit() else if (Looper.myLooper() == null) Looper.prepare()
            all.countDown(); all.await(2, TimeUnit.SECONDS)
        }
    }
}
