package obtaria.com.clock.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

/**
 * Callback for the password field; each new value goes to passwordEditorValueChanged with the
 * captured states, clipboard and onValue.
 */
class PasswordEditorValueChanged(
    private val first: MutableState<*>,
    private val second: MutableState<*>,
    private val third: MutableState<*>,
    private val clipboard: ClipboardManager,
    private val onValue: (String) -> Unit,
    private val fourth: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(p1: String) = passwordEditorValueChanged(
        first,
        second,
        third,
        clipboard,
        onValue,
        fourth,
        p1,
    )
}
