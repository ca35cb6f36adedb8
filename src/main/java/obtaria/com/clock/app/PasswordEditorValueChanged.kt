package obtaria.com.clock.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

/**
 * Callback for a revealed password; the secret goes to showAndCopyRevealedPassword with the
 * captured states, clipboard and onMessage.
 */
class PasswordEditorValueChanged(
    private val password: MutableState<*>,
    private val showPassword: MutableState<*>,
    private val passwordChanged: MutableState<*>,
    private val clipboard: ClipboardManager,
    private val onMessage: (String) -> Unit,
    private val error: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(secret: String) = showAndCopyRevealedPassword(
        password,
        showPassword,
        passwordChanged,
        clipboard,
        onMessage,
        error,
        secret,
    )
}
