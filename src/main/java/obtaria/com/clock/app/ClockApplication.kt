package obtaria.com.clock.app

import android.app.Application
import androidx.work.Configuration

/**
 * The build merges no library manifests, so WorkManager's own start-up provider is absent: the app
 * hands WorkManager its configuration, and WorkManager starts on first use.
 */
class ClockApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
