/*
 * Holds nullable autofill ids for the username, password and focused fields, plus a domain.
 */
package obtaria.com.clock.app

import android.view.autofill.AutofillId

internal data class ParsedLogin(val usernameId: AutofillId?, val passwordId: AutofillId?, val focusedId: AutofillId?, val domain: String)
