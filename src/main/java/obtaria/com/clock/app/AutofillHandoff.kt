package obtaria.com.clock.app

import android.view.autofill.AutofillId
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory handoff of autofill targets, keyed by request id.
 * Per-request entries only; nothing is persisted.
 */
object AutofillHandoff {
    private val pending = ConcurrentHashMap<Int, AutofillTargets>()

    fun remember(id: Int, usernameId: AutofillId?, passwordId: AutofillId?, focusedId: AutofillId?) {
        // A repeated id overwrites the earlier targets.
        pending[id] = AutofillTargets(usernameId, passwordId, focusedId)
    }

    /**
     * Reading never removes the entry; only forget does. Unknown ids give null.
     */
    fun targets(id: Int): AutofillTargets? = pending[id]

    fun forget(id: Int) {
        pending.remove(id)
    }
}
