/*
 * Immutable set of three nullable autofill ids that AutofillHandoff stores for each request id.
 */
package obtaria.com.clock.app

import android.view.autofill.AutofillId

data class AutofillTargets(
    val usernameId: AutofillId?,
    val passwordId: AutofillId?,
    val focusedId: AutofillId?,
)
