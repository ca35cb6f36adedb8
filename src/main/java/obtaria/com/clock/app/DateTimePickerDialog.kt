/*
 * Shows a two-step dialog: first a date picker, then, after Next, a time picker for the same
 * dialog. The confirm and Date only buttons both go through picked. picked reads the chosen day
 * and passes year, 1-based month, day, hour and minute to onConfirmed. Cancel is offered only on
 * the date step, and nothing returns the dialog from the time step to the date step.
 */
package obtaria.com.clock.app

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.util.Calendar
import java.util.TimeZone

/**
 * Picks a date, then a time. onConfirmed gets the year, the month (1 to 12), the day, and the hour
 * and minute, or -1 for both when the person keeps the date only.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DateTimePickerDialog(onDismiss: () -> Unit, onConfirmed: (y: Int, m: Int, d: Int, hh: Int, mm: Int) -> Unit) {
    // Preselects today; the time picker below starts at the current local hour and minute.
    val date = rememberDatePickerState(initialSelectedDateMillis = System.currentTimeMillis())
    val now = Calendar.getInstance()
    val time = rememberTimePickerState(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
    // False shows the date step; the confirm button sets it to true and it is never reset here.
    val pickingTime = remember { mutableStateOf(false) }
    fun picked(hh: Int, mm: Int) {
        // The date picker gives midnight UTC of the chosen day.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = date.selectedDateMillis ?: System.currentTimeMillis() }
        // Calendar.MONTH counts from 0, so March gives 2 and m becomes 3.
        onConfirmed(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH), hh, mm)
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (pickingTime.value) "Time" else "Date") },
        text = { if (pickingTime.value) TimePicker(time) else DatePicker(date, title = null, headline = null, showModeToggle = false) },
        confirmButton = {
            TextButton({ if (pickingTime.value) picked(time.hour, time.minute) else pickingTime.value = true }) {
                Text(if (pickingTime.value) "OK" else "Next")
            }
        },
        dismissButton = {
            if (pickingTime.value) TextButton({ picked(-1, -1) }) { Text("Date only") }
            else TextButton(onDismiss) { Text("Cancel") }
        },
    )
}
