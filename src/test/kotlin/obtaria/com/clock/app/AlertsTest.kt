/*
 * Checks the background alert path under Robolectric. Signing in enqueues the unique work
 * "hexa_hub_alerts" and arms an alarm for HubAlertReceiver, and AlertWorker runs or receiver
 * broadcasts then poll the hub and post notifications. The helpers read results back through
 * shadows of AlarmManager and NotificationManager, so assertions see what the app scheduled or
 * posted rather than the screen. Most tests seed the hub with a second account's token, run the
 * worker directly and compare notification titles. The UI-driven tests sign in first so the app
 * schedules the work and alarms itself.
 */
package obtaria.com.clock.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The setup block runs before any activity starts: it grants the notification permission and
     * marks location_asked so the location question counts as answered.
     */
    private val hub = HubStub {
        // The app's Configuration.Provider would start a real WorkManager; tests run one in memory.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs().edit().putBoolean("location_asked", true).commit()
    }
    private val compose = appRule()
    /**
     * RuleChain puts hub outside compose, so its setup, including the WorkManager and permission
     * work above, finishes before the compose rule launches the activity, and it tears down after.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(hub).around(compose)

    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun titles() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
    /**
     * Picks the scheduled alarms whose PendingIntent targets the given receiver, matched by class
     * name; an empty list means nothing is armed for it.
     */
    private fun alarmFor(receiver: Class<*>) = alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }
    /**
     * single() fails unless exactly one WorkInfo exists under the unique name, which also catches
     * the work being enqueued twice.
     */
    private fun pollWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hexa_hub_alerts").get().single()
    /**
     * Calls AlertWorker's doWork directly, outside WorkManager, and returns its Result so a test
     * can assert success or retry.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<AlertWorker>(app).build().doWork() }
    private fun manager() = hub.token("manager@example.com", "secret2")

    private fun signIn() {
        compose.typeInto("Email", "emp@example.com")
        compose.typeInto("Password", "secret1")
        compose.clickText("Sign in")
        compose.waitForText("Log Out")
        // The poll is scheduled asynchronously after sign-in; waiting up to 10 s for the unique
        // work keeps pollWork() from failing on an empty list.
        compose.waitUntil(10_000) { WorkManager.getInstance(app).getWorkInfosForUniqueWork("hexa_hub_alerts").get().isNotEmpty() }
    }

    /** Sends the broadcast (or fires the alarm that holds it) and waits until the receiver finishes. */
    private fun broadcast(receiver: Class<*>, alarm: Boolean = true) {
        // With alarm set, exactly one armed alarm must exist for the receiver; otherwise the
        // intent is sent straight, as for a broadcast already under way.
        if (alarm) alarms.fireAlarm(alarmFor(receiver).single()) else app.sendBroadcast(Intent(app, receiver))
        awaitReceiver(receiver.name)
    }

    @Test
    fun signInSetsUpThePeriodicPollAndArmsTheNextAlarm() {
        signIn()
        assertEquals(WorkInfo.State.ENQUEUED, pollWork().state)
        // The first alert alarm must fall 4 to 5 minutes ahead, between 240,000 and 300,000 ms
        // after now.
        val soon = alarmFor(HubAlertReceiver::class.java).single().triggerAtTime - System.currentTimeMillis()
        assertTrue(soon in 4 * 60_000L..5 * 60_000L)
        // Each run of the alarm arms the next one.
        broadcast(HubAlertReceiver::class.java)
        // Still exactly one alarm after firing: the receiver re-arms rather than adding a second.
        assertEquals(1, alarmFor(HubAlertReceiver::class.java).size)
    }

    @Test
    fun aPollShowsEachNewAlertOnceAndAcknowledgesIt() {
        hub.signedIn("emp@example.com", "secret1")
        hub.post("action" to "ticket_reply", "token" to manager(), "ticket_id" to 1, "body" to "Try another cable.")
        // Without leave to notify nothing shows and the hub keeps the alert for a later poll.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(ListenableWorker.Result.success(), runWorker())
        assertEquals(emptyList<String>(), titles())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runWorker()
        assertEquals(listOf("Reply on: Printer does not print"), titles())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // After the tray is cleared, another poll posts nothing, because the alert shown earlier
        // was acknowledged.
        runWorker()
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun theStillClockedInNotificationShowsOncePerShift() {
        hub.signedIn("emp@example.com", "secret1")
        // A shift that began 9 hours ago is long enough for the worker to post the reminder.
        hub.act("clock_in", "start_at" to OfflineStore.formatDateTime(System.currentTimeMillis() - 9 * 3_600_000L))
        runWorker()
        assertEquals(listOf("Still clocked in"), titles())
        app.getSystemService(NotificationManager::class.java).cancelAll()
        runWorker()
        assertEquals(emptyList<String>(), titles())
        // A new shift shows it again.
        hub.act("clock_out")
        hub.act("clock_in", "start_at" to OfflineStore.formatDateTime(System.currentTimeMillis() - 10 * 3_600_000L))
        runWorker()
        assertEquals(listOf("Still clocked in"), titles())
    }

    @Test
    fun theClockReminderPollsAfterTheShiftsHours() {
        signIn()
        compose.clickText("Clock In")
        compose.waitForText("Clock Out")
        val after = alarmFor(ClockReminderReceiver::class.java).single().triggerAtTime - System.currentTimeMillis()
        // The reminder alarm falls 7 to 8 hours after clocking in, between 25,200,000 and
        // 28,800,000 ms ahead.
        assertTrue(after in 7 * 3_600_000L..8 * 3_600_000L)
        // A limit of 0 hours puts the running shift over it at once, so the reminder's poll posts.
        hub.act("debug_set", "key" to "clock_alert_hours", "value" to 0)
        broadcast(ClockReminderReceiver::class.java)
        assertEquals(listOf("Still clocked in"), titles())
    }

    @Test
    fun tappingAnAlertOpensItsTaskTicketOrChat() {
        signIn()
        hub.post("action" to "task_create", "token" to manager(), "title" to "Order paper", "description" to "Two boxes of receipt rolls.", "assigned_to_user_id" to 1)
        hub.post("action" to "ticket_reply", "token" to manager(), "ticket_id" to 1, "body" to "Try another cable.")
        hub.post("action" to "debug_send_chat", "token" to manager(), "from_email" to "sam@example.com", "id" to 3, "body" to "Keys are at the desk.")
        runWorker()
        // Each tap goes through the activity's tapNotification, then waits for text that only the
        // target screen shows.
        fun tap(title: String, shows: String) { compose.activity.tapNotification(title); compose.waitForText(shows) }
        tap("New task for you", "Two boxes of receipt rolls.")
        tap("Reply on: Printer does not print", "Try another cable.")
        tap("Sam Shopfloor in Shift leads", "Who covers Saturday?")
    }

    @Test
    fun afterLogOutNothingPolls() {
        signIn()
        compose.clickText("Log Out")
        compose.waitForText("Sign in")
        // Log Out leaves the unique work CANCELLED and clears every scheduled alarm.
        assertEquals(WorkInfo.State.CANCELLED, pollWork().state)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        // A broadcast already under way finds no token: it polls nothing and arms no next alarm.
        hub.post("action" to "ticket_reply", "token" to manager(), "ticket_id" to 1, "body" to "Try another cable.")
        broadcast(HubAlertReceiver::class.java, alarm = false)
        assertEquals(emptyList<Any>(), alarms.scheduledAlarms)
        assertEquals(emptyList<String>(), titles())
    }

    @Test
    fun theWorkerSucceedsWithoutATokenAndRetriesWhenTheHubIsUnreachable() {
        // Before any sign-in there is no token, and the worker reports success instead of
        // retrying.
        assertEquals(ListenableWorker.Result.success(), runWorker())
        hub.signedIn("emp@example.com", "secret1")
        hub.after()   // the hub stops answering
        assertEquals(ListenableWorker.Result.retry(), runWorker())
    }
}
