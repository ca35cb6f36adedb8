package obtaria.com.clock.app.launcher

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import obtaria.com.clock.app.ClockApi
import obtaria.com.clock.app.HubStub
import obtaria.com.clock.app.answerPicker
import obtaria.com.clock.app.appRule
import obtaria.com.clock.app.awaitReceiver
import obtaria.com.clock.app.debugCode
import obtaria.com.clock.app.MainActivity
import obtaria.com.clock.app.clickText
import obtaria.com.clock.app.showing
import obtaria.com.clock.app.tapNotification
import obtaria.com.clock.app.typeInto
import obtaria.com.clock.app.waitForText
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/**
 * Not a test (surefire's default includes skip it): starts the hub's stand-in, points the app at it,
 * launches MainActivity in the Robolectric sandbox and replays -Drt.actions
 * ("type:<field label>=<text>;click:<text>;last:<text>;until:<text>;wait:<ms>;alarms;tap:<notification title>;
 * offline:<seconds>;code:<field label>"), then prints the app's notifications, saves
 * target/screenshots/launch.png and prints the visible texts.
 * Run with:  mvn -Prun process-test-classes -Drt.actions='type:Email=emp@example.com;…'
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h891dp-xhdpi")
class AppLauncher {
    // The phone allows the app's notifications, as a person does in its settings.
    private val hub = HubStub { shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }
    private val compose = appRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    @Test
    fun launch() {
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
                    val view = findView(compose.activity.window.decorView) { it is TextView && it.text.toString() == label }
                    if (view != null) compose.runOnUiThread { view.performClick() }   // classic View screen
                    else compose.clickText(label)                                      // Compose screen
                }
                action.startsWith("last:") -> {   // the last of several matches, such as a dialog's button
                    val matcher = hasText(action.removePrefix("last:")) and hasClickAction()
                    compose.onAllNodes(matcher).onLast().showing().performClick()
                }
                action.startsWith("until:") -> compose.waitForText(action.removePrefix("until:"))
                action.startsWith("wait:") -> runFor(action.removePrefix("wait:").toLong())
                action == "alarms" -> {   // the phone's clock reaches each alarm the app has set: it goes off once
                    val alarms = shadowOf(compose.activity.getSystemService(AlarmManager::class.java))
                    for (alarm in alarms.scheduledAlarms.toList()) {
                        alarms.fireAlarm(alarm)
                        alarm.operation?.let { shadowOf(it).savedIntent.component }?.let { awaitReceiver(it.className) }
                    }
                }
                action.startsWith("tap:") -> compose.tapNotification(action.removePrefix("tap:"))
                action.startsWith("offline:") -> hub.pause(action.removePrefix("offline:").toInt())
                action.startsWith("code:") -> compose.typeInto(action.removePrefix("code:"), compose.debugCode())
                else -> error("unknown action $action")
            }
            compose.waitForIdle()
            answerStarts()
        }
        // What the last step started finishes: the app's calls to the hub return and show.
        var quiet = 0
        while (quiet < 2) { runFor(100); answerStarts(); quiet = if (hubCallUnderWay()) 0 else quiet + 1 }
        val activity = compose.activity
        for (n in shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications) {
            println("notification: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} · ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val file = activity.screenshot("launch")
        println("=== ${activity.javaClass.simpleName} — screenshot: ${file.absolutePath} (${distinctColours(file)} colours)")
        println("=== visible texts:")
        val roots = try { compose.onAllNodes(isRoot()).fetchSemanticsNodes() } catch (e: IllegalStateException) { emptyList() }
        roots.forEach { printSemantics(it, 0) }
        printViews(activity.window.decorView, 0)
    }

    /** Lets the app run for ms as on the phone: its clock goes on and its coroutines run. */
    private fun runFor(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) { compose.mainClock.advanceTimeByFrame(); compose.waitForIdle(); Thread.sleep(10) }
    }

    /** Plays the phone's part for what the app started: prints each activity and answers its pickers. */
    private fun answerStarts() {
        val shadow = shadowOf(compose.activity)
        while (true) {
            val intent = shadow.nextStartedActivity ?: return
            println("started: ${intent.action} ${intent.dataString.orEmpty()}")
            compose.activity.answerPicker(intent, File("target"))?.let { println("picked: ${it.absolutePath}") }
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
