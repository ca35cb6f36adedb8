/*
 * Sends one kiosk clock-in or clock-out for a person and folds the reply into the screen's shared
 * state. It builds the request from the current PIN, branch and job, posts it, then handles three
 * outcomes: the server asks for PIN setup, the request fails, or it succeeds and the roster is
 * refreshed.
 */
package obtaria.com.clock.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun submitKioskClock(
    token: String,
    person: KioskPerson,
    api: ClockApi,
    pin: MutableState<String>,
    branchId: MutableIntState,
    jobId: MutableIntState,
    setupPin: MutableState<Boolean>,
    pinConfirm: MutableState<String>,
    busy: MutableState<Boolean>,
    pinMessage: MutableState<String>,
    branches: MutableState<List<KioskChoice>>,
    jobs: MutableState<List<KioskChoice>>,
    staff: MutableState<List<KioskPerson>>,
    selected: MutableState<KioskPerson?>,
    error: MutableState<String>,
) {
    val body = mutableMapOf<String, Any>(
            "action" to "kiosk_clock",
            "token" to token,
            "target_user_id" to person.id,
            "mode" to if (person.clockedIn) "out" else "in",
            "pin" to pin.value,
            "branch_id" to branchId.intValue,
            "job_id" to jobId.intValue,
        )
    // The confirmation is sent only while the user is setting up a new PIN.
    if (setupPin.value) {
        body["pin_confirm"] = pinConfirm.value
    }
    val result = api.post(body)
    busy.value = false
    // This is checked before success, so a PIN-setup reply returns early whatever its success
    // flag, after clearing both PIN fields and showing the server's message.
    if (result.data.optBoolean("needs_pin_setup", false)) {
        setupPin setTo true
        pin setTo ""
        pinConfirm setTo ""
        pinMessage setTo result.message
        if (result.data.has("staff")) {
            applyRoster(branches, jobs, staff, branchId, jobId, result.data)
        }
        return
    }
    if (!result.success) {
        pin setTo ""
        pinMessage setTo result.message
    } else {
        applyRoster(branches, jobs, staff, branchId, jobId, result.data)
        selected setTo null
        pin setTo ""
        pinConfirm setTo ""
        setupPin setTo false
        pinMessage setTo ""
        error setTo ""
    }
}
