/*
 * Hosts the Compose UI and publishes any launch or new intent that carries HubAlerts.EXTRA_SCREEN
 * into the global alertTap state, where the composable content can react to the tap.
 */
package obtaria.com.clock.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf

/** The intent of the last alert tap (hub_screen, hub_kind, hub_id), read by ClockApp. */
val alertTap = mutableStateOf<Intent?>(null)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check only runs on a fresh start, because a recreated activity keeps its original
        // intent and would otherwise publish the same tap again.
        if (savedInstanceState == null && intent.hasExtra(HubAlerts.EXTRA_SCREEN)) alertTap.value = intent
        enableEdgeToEdge()
        setContent(content = ComposableSingletonsMainActivity.appContent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra(HubAlerts.EXTRA_SCREEN)) alertTap.value = intent
    }
}
