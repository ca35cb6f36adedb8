/*
 * Toggles one checklist line in a note's content and saves it, calling onChanged only on success.
 */
package obtaria.com.clock.app

suspend fun noteCardChecklistToggle(api: ClockApi, note: HubNote, token: String, index: Int, onChanged: () -> Unit) {
    val nextContent = toggleChecklistLine(note.content, index)
    val fields = note.toSaveFields(token, nextContent)
    val res = api.post(fields)
    if (res.success) onChanged()
}
