package obtaria.com.clock.app

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.ObtaRiaClockAppTheme

/**
 * The backtick names contain '$', which breaks the naming rules these warnings check, so both
 * warnings are silenced for the whole object.
 */
@kotlin.Suppress("PropertyName", "FunctionName")
internal object `ComposableSingletons$MainActivityKt` {
    /**
     * The Scaffold's inner padding is applied to ClockApp, so its content stays clear of any bars
     * the Scaffold reserves.
     */
    internal val `lambda$_2033961346`: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        ClockApp(modifier = Modifier.padding(innerPadding))
    }

    /**
     * The Scaffold fills the screen and paints HexaMint behind the content, which comes from the
     * padding lambda above.
     */
    internal val `lambda$1092788205`: @Composable () -> Unit = {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = HexaMint,
            content = `lambda$_2033961346`,
        )
    }

    internal val `lambda$1988585236`: @Composable () -> Unit = {
        ObtaRiaClockAppTheme(dynamicColor = false) {
            `lambda$1092788205`()
        }
    }

    /**
     * RowScope receivers fit button content slots. The plain () -> Unit lambdas fit label, title
     * and text slots.
     */
    internal val `lambda$1453787040`: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val `lambda$_1451886242`: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    internal val `lambda$_1711351495`: @Composable () -> Unit = {
        Text("Clock location")
    }

    /**
     * This copy tells users they can still clock in after denying location, so it must change if
     * that flow changes.
     */
    internal val `lambda$_1016704488`: @Composable () -> Unit = {
        Text("ObtaRia can save an approximate location with this clock event so your workplace can see where it happened. You can deny the permission and still clock in.")
    }

    internal val `lambda$_954069757`: @Composable () -> Unit = {
        Text("Email")
    }

    internal val `lambda$_1720571782`: @Composable () -> Unit = {
        Text("Password")
    }

    internal val `lambda$1158689766`: @Composable RowScope.() -> Unit = {
        Text("Forgot password?")
    }

    internal val `lambda$1416766109`: @Composable RowScope.() -> Unit = {
        Text("Privacy policy")
    }

    /**
     * Repeated strings such as "Email", "Cancel" and "Back to login" are separate instances.
     * Editing one leaves the other screens unchanged.
     */
    internal val `lambda$384693666`: @Composable () -> Unit = {
        Text("Email")
    }

    internal val `lambda$_1797514107`: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    /**
     * The label states the code length, so it must follow any change to the number of digits
     * expected.
     */
    internal val `lambda$1723457089`: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val `lambda$956955064`: @Composable () -> Unit = {
        Text("New password")
    }

    internal val `lambda$_44100807`: @Composable () -> Unit = {
        Text("Confirm new password")
    }

    internal val `lambda$_458750684`: @Composable RowScope.() -> Unit = {
        Text("Resend code")
    }

    internal val `lambda$_200674341`: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    internal val `lambda$_1232746784`: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val `lambda$_1923582666`: @Composable RowScope.() -> Unit = {
        Text("Verify")
    }

    internal val `lambda$880012739`: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    internal val `lambda$_703765907`: @Composable RowScope.() -> Unit = {
        Text("Clock In")
    }

    internal val `lambda$1956666370`: @Composable RowScope.() -> Unit = {
        Text("Continue last")
    }

    internal val `lambda$_113075804`: @Composable RowScope.() -> Unit = {
        Text("Clock Out")
    }

    internal val `lambda$_267832811`: @Composable () -> Unit = {
        Text("Project")
    }

    internal val `lambda$647851913`: @Composable () -> Unit = {
        Text("No project")
    }

    internal val `lambda$_2143391644`: @Composable () -> Unit = {
        Text("No projects yet. Add tasks in ObtaRia.")
    }

    internal val `lambda$847446028`: @Composable () -> Unit = {
        Text("Client")
    }

    internal val `lambda$352170112`: @Composable () -> Unit = {
        Text("No client")
    }

    internal val `lambda$_1973295461`: @Composable () -> Unit = {
        Text("No clients yet. Add customers in Accounting.")
    }

    internal val `lambda$106016639`: @Composable () -> Unit = {
        Text("Notes (optional)")
    }

    internal val `lambda$_600802064`: @Composable RowScope.() -> Unit = {
        Text("Save details")
    }

    internal val `lambda$578337969`: @Composable RowScope.() -> Unit = {
        Text("Log Out")
    }

    internal val `lambda$1962448743`: @Composable () -> Unit = {
        Text("Submit all drafts?")
    }

    /**
     * This warning says submitted entries are locked, so keep it in step with what submission
     * allows.
     */
    internal val `lambda$_1282649338`: @Composable () -> Unit = {
        Text("This sends every draft for manager approval. You cannot edit those entries after they are submitted.")
    }

    internal val `lambda$_337603954`: @Composable RowScope.() -> Unit = {
        Text("Submit all")
    }

    internal val `lambda$1762134476`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$1488422760`: @Composable () -> Unit = {
        Text("Delete this draft?")
    }

    internal val `lambda$_1756675321`: @Composable () -> Unit = {
        Text("This removes the draft timesheet. You cannot undo this.")
    }

    internal val `lambda$_811629937`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$1288108493`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_329052510`: @Composable () -> Unit = {
        Text("Server URL")
    }

    internal val `lambda$_1430398750`: @Composable () -> Unit = {
        Text("Live name")
    }

    internal val `lambda$1020221003`: @Composable () -> Unit = {
        Text("Live Clock API URL")
    }

    internal val `lambda$2026902250`: @Composable () -> Unit = {
        Text("Local name")
    }

    internal val `lambda$_1261383799`: @Composable () -> Unit = {
        Text("Local Clock API URL")
    }

    internal val `lambda$_233024888`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_196850654`: @Composable RowScope.() -> Unit = {
        Text("Delete draft")
    }

    internal val `lambda$1487731527`: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val `lambda$_1210506784`: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val `lambda$_907619393`: @Composable RowScope.() -> Unit = {
        Text("Edit times")
    }

    internal val `lambda$_1653273376`: @Composable RowScope.() -> Unit = {
        Text("Submit for approval")
    }

    internal val `lambda$1664101050`: @Composable RowScope.() -> Unit = {
        Text("Download update")
    }
}
