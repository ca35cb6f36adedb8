/*
 * Copies the field's text into the given NotesScreen.CheckItem on every change, so the item always
 * holds what is currently typed.
 */
package obtaria.com.hexahub

import android.text.Editable
import android.text.TextWatcher

class CheckItemTextWatcher(private val item: NotesScreen.CheckItem) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // No-op
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
        // No-op
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // A null sequence is stored as an empty string.
        item.text = s?.toString() ?: ""
    }
}
