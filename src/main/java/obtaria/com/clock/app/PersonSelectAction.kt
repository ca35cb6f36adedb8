/*
 * Handles a tap on a person in the kiosk list. If the person is not allowed at the branch, it
 * shows an error. Otherwise it selects the person and resets the PIN entry fields.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableState

/** Sets the state's value: `pin setTo ""`. */
infix fun <T> MutableState<T>.setTo(value: T) {
    this.value = value
}

internal class PersonSelectAction(
    private val allowed: Boolean,
    private val person: KioskPerson,
    private val error: MutableState<String>,
    private val selected: MutableState<KioskPerson?>,
    private val setupPin: MutableState<Boolean>,
    private val pin: MutableState<String>,
    private val pinConfirm: MutableState<String>,
    private val pinMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
            if (!allowed) {
                error setTo "This person cannot clock in at the selected branch."
            } else {
                error setTo ""
                selected setTo person
                setupPin setTo !person.hasPin
                pin setTo ""
                pinConfirm setTo ""
                // This reads setupPin after the line above sets it, so a person without a PIN
                // (hasPin false) gets the setup prompt. Swapping the order would show a stale
                // message.
                pinMessage setTo if (setupPin.value) "Choose a personal 4-digit PIN. 1234 is not allowed." else ""
            }
        }
}
