package obtaria.com.clock.app

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until check holds: the View-based activities answer from their own threads. */
fun idleUntil(check: () -> Boolean) {
    repeat(100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (check()) return
        Thread.sleep(100)
    }
    fail("condition not met in 10 s")
}
