package obtaria.com.clock.app.launcher

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.service.autofill.Dataset
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillManager
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import obtaria.com.clock.app.ClockApi
import obtaria.com.clock.app.HexaAutofillService
import obtaria.com.clock.app.HubStub
import obtaria.com.clock.app.R
import obtaria.com.clock.app.answerPicker
import obtaria.com.clock.app.awaitReceiver
import obtaria.com.clock.app.debugCode
import obtaria.com.clock.app.leaveAndReturn
import obtaria.com.clock.app.loginForm
import obtaria.com.clock.app.MainActivity
import obtaria.com.clock.app.mainThreadCoroutines
import obtaria.com.clock.app.clickText
import obtaria.com.clock.app.noScreenLock
import obtaria.com.clock.app.phoneLock
import obtaria.com.clock.app.showing
import obtaria.com.clock.app.tapNotification
import obtaria.com.clock.app.typeInto
import obtaria.com.clock.app.waitForText
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboIntentSender
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import kotlin.system.exitProcess

/**
 * Not a test (surefire's default includes skip it): starts the hub's stand-in, points the app at it,
 * launches MainActivity in the Robolectric sandbox and replays -Drt.actions
 * ("type:<field label>=<text>;click:<text>;last:<text>;until:<text>;wait:<ms>;alarms;tap:<notification title>;
 * offline:<seconds>;code:<field label>;phonelock;away;unlock;reopen;autofill:<address>"), playing the phone's
 * part for what the app opens, then prints the app's notifications and toasts, saves
 * target/screenshots/launch.png and prints the visible texts of the top screen.
 * Run with:  mvn -Prun process-test-classes -Drt.actions='type:Email=emp@example.com;…'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp-xhdpi")
class AppLauncher {
    // The phone allows the app's notifications, as a person does in its settings.
    private val hub = HubStub { shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    @OptIn(ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(mainThreadCoroutines())

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    private lateinit var main: ActivityScenario<MainActivity>
    /** What stands over MainActivity, the top last: another app's form, or a screen the app or the phone opened. */
    private class Shown(val activity: Activity, val close: () -> Unit = {}, val done: (Activity) -> Unit = {})
    private val above = mutableListOf<Shown>()
    private var phoneLocked = false
    private var page: String? = null
    private var script: Any? = null

    @Test
    fun launch() {
        main = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        for (action in System.getProperty("rt.actions", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("action: $action")
            when {
                action.startsWith("type:") -> {
                    val (label, text) = action.removePrefix("type:").split('=', limit = 2)
                    compose.typeInto(label, text)
                }
                action.startsWith("click:") -> {
                    val label = action.removePrefix("click:")
                    val view = findView(top().window.decorView) { it is TextView && it.text.toString() == label }
                    if (view != null) view.performClick()   // classic View screen
                    else compose.clickText(label)          // Compose screen
                }
                action.startsWith("last:") -> {   // the last of several matches, such as a dialog's button
                    val matcher = hasText(action.removePrefix("last:")) and hasClickAction()
                    compose.onAllNodes(matcher).onLast().showing().performClick()
                }
                action.startsWith("until:") -> compose.waitForText(action.removePrefix("until:"))
                action.startsWith("wait:") -> runFor(action.removePrefix("wait:").toLong())
                action == "alarms" -> {   // the phone's clock reaches each alarm the app has set: it goes off once
                    val alarms = shadowOf(top().getSystemService(AlarmManager::class.java))
                    for (alarm in alarms.scheduledAlarms.toList()) {
                        alarms.fireAlarm(alarm)
                        alarm.operation?.let { shadowOf(it).savedIntent.component }?.let { awaitReceiver(it.className) }
                    }
                }
                action.startsWith("tap:") -> mainActivity().tapNotification(action.removePrefix("tap:"))
                action.startsWith("offline:") -> hub.pause(action.removePrefix("offline:").toInt())
                action.startsWith("code:") -> compose.typeInto(action.removePrefix("code:"), compose.debugCode())
                action == "phonelock" -> { phoneLock(); phoneLocked = true }
                action == "away" -> { check(above.isEmpty()) { "away: ${top().javaClass.simpleName} is on top" }; main.leaveAndReturn() }
                action == "unlock" -> ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
                action == "reopen" -> {   // closed, and opened again from what the phone stored
                    above.asReversed().forEach { it.close() }; above.clear()
                    main.close()
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                    main = ActivityScenario.launch(MainActivity::class.java)
                }
                action.startsWith("autofill:") -> autofill(action.removePrefix("autofill:"))
                else -> error("unknown action $action")
            }
            compose.waitForIdle()
            playPhone()
        }
        // What the last step started finishes: the app's calls to the hub return and show.
        var quiet = 0
        while (quiet < 2) { runFor(100); quiet = if (hubCallUnderWay()) 0 else quiet + 1 }
        val activity = top()
        for (n in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        for (toast in shadowOf(activity.application).shownToasts) println("toast: ${ReflectionHelpers.getField<String>(Shadow.extract(toast), "text")}")
        val file = activity.screenshot("launch")
        println("=== ${activity.javaClass.simpleName} — screenshot: ${file.absolutePath} (${distinctColours(file)} colours)")
        println("=== visible texts:")
        val roots = try { compose.onAllNodes(isRoot()).fetchSemanticsNodes() } catch (e: IllegalStateException) { emptyList() }
        if (above.isEmpty()) roots.forEach { printSemantics(it, 0) }
        printViews(activity.window.decorView, 0)
    }

    private fun mainActivity(): MainActivity { var activity: MainActivity? = null; main.onActivity { activity = it }; return activity!! }

    private fun top(): Activity = above.lastOrNull()?.activity ?: mainActivity()

    /** The activity comes over what is on top; MainActivity leaves the screen. */
    private fun cover(shown: Shown) {
        if (above.isEmpty()) main.moveToState(Lifecycle.State.CREATED)
        above += shown
    }

    /** Opens one of the app's activities as the phone does; done gets it once it has finished. */
    private fun open(intent: Intent, done: (Activity) -> Unit = {}) {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        // The start's WebView loads no page; it plays that each page it is sent to finished loading.
        (findView(controller.get().window.decorView) { it is WebView } as WebView?)?.let { shadowOf(it).performSuccessfulPageLoadClientCallbacks(); page = null; script = null }
        cover(Shown(controller.get(), controller::close, done))
    }

    /**
     * Another app shows a sign-in form on a page at address; the phone asks the app's autofill service,
     * prints its offers and opens the first one's unlock screen, then prints what that screen hands back.
     */
    private fun autofill(address: String) {
        val form = loginForm(address).first
        cover(Shown(form))
        val offers = Robolectric.setupService(HexaAutofillService::class.java).offers(AssistStructure(form, true, 0))?.datasets.orEmpty()
        if (offers.isEmpty()) println("offer: none")
        for (offer in offers) {
            val item = offer.getFieldPresentation(0)!!.apply(form, null)
            println("offer: ${item.findViewById<TextView>(R.id.autofill_title).text} · ${item.findViewById<TextView>(R.id.autofill_subtitle).text}")
        }
        val first = offers.firstOrNull() ?: return
        open(shadowOf((first.authentication as RoboIntentSender).pendingIntent).savedIntent) { unlocking ->
            val filled = shadowOf(unlocking).resultIntent?.getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, Dataset::class.java)
            println("filled: " + (filled?.fieldValues?.joinToString(" · ") { it.textValue } ?: "none"))
        }
    }

    /**
     * Plays the phone's part after each step: a phone without a screen lock refuses the unlock prompt,
     * a finished activity closes, the top screen's page and scripts print, and what the app started opens.
     */
    private fun playPhone() {
        if (!phoneLocked && ShadowBiometricPrompt.getCurrentPrompt() != null) { noScreenLock(); compose.waitForIdle() }
        while (above.lastOrNull()?.activity?.isFinishing == true) {
            val shown = above.removeAt(above.lastIndex)
            shown.done(shown.activity)
            shown.close()
            if (above.isEmpty()) main.moveToState(Lifecycle.State.RESUMED)
        }
        showPage()
        answerStarts()
    }

    /**
     * Prints the page that the top screen's WebView was sent to, and each script it ran there since; only
     * the screens over MainActivity (a Compose screen) hold one.
     */
    private fun showPage() {
        val web = findView((above.lastOrNull() ?: return).activity.window.decorView) { it is WebView } as WebView? ?: return
        val shadow = shadowOf(web)
        if (shadow.lastLoadedUrl != page) { page = shadow.lastLoadedUrl; println("page: $page") }
        if (shadow.lastEvaluatedJavascriptCallback !== script) { script = shadow.lastEvaluatedJavascriptCallback; println("script: ${shadow.lastEvaluatedJavascript}") }
    }

    /** Lets the app run for ms as on the phone: its clock goes on, its coroutines run and the phone plays its part. */
    private fun runFor(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        var last = System.nanoTime()
        while (last < end) {
            compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); Thread.sleep(10)
            // What the main thread was to run by now runs, in steps, so that each page and script shows.
            val now = System.nanoTime()
            while (last < now) { val step = minOf(now - last, 10_000_000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(step)); last += step; showPage() }
            playPhone()
        }
    }

    /**
     * Plays the phone's part for what the app started: prints each activity, opens the app's own, sets
     * the app as the autofill service where it asks and answers its pickers.
     */
    private fun answerStarts() {
        for (activity in listOf(mainActivity()) + above.map { it.activity }) {
            val shadow = shadowOf(activity)
            while (true) {
                val intent = shadow.nextStartedActivity ?: break
                println("started: ${intent.action ?: intent.component?.className} ${intent.dataString.orEmpty()}")
                when {
                    intent.component?.packageName == activity.packageName -> open(intent)
                    // The person picks this app's service in the phone's settings and comes back.
                    intent.action == Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE -> {
                        shadowOf(activity.getSystemService(AutofillManager::class.java)).setAutofillServiceComponentName(ComponentName(activity, HexaAutofillService::class.java))
                        main.leaveAndReturn()
                    }
                    else -> activity.answerPicker(intent, File("target"))?.let { println("picked: ${it.absolutePath}") }
                }
            }
        }
    }

    private fun hubCallUnderWay() =
        Thread.getAllStackTraces().values.any { trace -> trace.any { it.className.startsWith(ClockApi::class.java.name) } }

    private fun printSemantics(node: SemanticsNode, depth: Int) {
        val c = node.config
        val texts = (c.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] $it") } ?: emptyList()) +
            (c.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList())
        texts.forEach { println("  ".repeat(depth) + it) }
        node.children.forEach { printSemantics(it, depth + 1) }
    }

    private fun findView(v: View, pred: (View) -> Boolean): View? {
        if (pred(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), pred)?.let { return it }
        return null
    }

    private fun printViews(v: View, depth: Int) {
        if (v is TextView && v.isShown) println("  ".repeat(depth) + "[view] " + v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printViews(v.getChildAt(i), depth + 1)
    }
}

object LaunchApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppLauncher::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
