/*
 * Serves as the cleanup result of a Compose disposable effect; Compose calls dispose once, when
 * the effect leaves composition or its keys change.
 */
package obtaria.com.clock.app

import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

// Clears the secure window flag and stops observing the activity lifecycle.
class PasswordsScreenDisposeEffect(
    private val window: Window?,
    private val activity: ComponentActivity?,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Each step uses a safe call, so a null window or a null activity only skips its own step.
        window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        activity?.lifecycle?.removeObserver(observer)
    }
}
