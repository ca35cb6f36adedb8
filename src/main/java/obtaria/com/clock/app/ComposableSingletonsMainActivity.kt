/*
 * Holds the app's fixed Compose UI pieces as lambdas stored in an object, so each one is created
 * once and the same instance is passed on every recomposition. appContent is the root. It applies
 * ObtaRiaClockAppTheme with dynamic color turned off, then calls appScaffold, which builds a
 * full-size Scaffold tinted HexaMint. That Scaffold hands its inner padding to scaffoldContent,
 * which draws ClockApp. The remaining entries show only text, for labels, dialog titles and
 * bodies, and button captions: those with a RowScope receiver fit Material3 button content slots,
 * and the plain ones fit label, title and text slots.
 */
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
 * Because this is an object, each val is initialized once, on first access, and then shared by
 * every caller; none of them holds mutable state.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Applies the Scaffold's inner padding as ClockApp's modifier, so the clock UI is inset by
     * whatever space the Scaffold reserves; without it, the content would be laid out under those
     * areas.
     */
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        ClockApp(modifier = Modifier.padding(innerPadding))
    }

    /**
     * scaffoldContent is read when this lambda runs, not when the object is initialized, so the
     * declaration order of the two vals does not matter.
     */
    internal val appScaffold: @Composable () -> Unit = {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            containerColor = HexaMint,
            content = scaffoldContent,
        )
    }

    /**
     * Passes dynamicColor = false to ObtaRiaClockAppTheme, then draws appScaffold inside it, so
     * the Scaffold and everything below it read that theme.
     */
    internal val appContent: @Composable () -> Unit = {
        ObtaRiaClockAppTheme(dynamicColor = false) {
            appScaffold()
        }
    }

    internal val locationContinueText: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val locationNotNowText: @Composable RowScope.() -> Unit = {
        Text("Not now")
    }

    internal val locationTitle: @Composable () -> Unit = {
        Text("Clock location")
    }

    internal val locationExplanation: @Composable () -> Unit = {
        Text("ObtaRia can save an approximate location with this clock event so your workplace can see where it happened. You can deny the permission and still clock in.")
    }

    internal val loginEmailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    internal val loginPasswordLabel: @Composable () -> Unit = {
        Text("Password")
    }

    internal val forgotPasswordText: @Composable RowScope.() -> Unit = {
        Text("Forgot password?")
    }

    internal val privacyPolicyText: @Composable RowScope.() -> Unit = {
        Text("Privacy policy")
    }

    /**
     * This is a separate instance from loginEmailLabel, even though it shows the same word. The
     * same holds for the several Cancel and Back to login captions and for the two 6-digit code
     * labels, so editing one leaves the others unchanged.
     */
    internal val forgotEmailLabel: @Composable () -> Unit = {
        Text("Email")
    }

    internal val forgotBackToLoginText: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    internal val resetCodeLabel: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val newPasswordLabel: @Composable () -> Unit = {
        Text("New password")
    }

    internal val confirmNewPasswordLabel: @Composable () -> Unit = {
        Text("Confirm new password")
    }

    internal val resendCodeText: @Composable RowScope.() -> Unit = {
        Text("Resend code")
    }

    internal val resetBackToLoginText: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    internal val otpCodeLabel: @Composable () -> Unit = {
        Text("6-digit code")
    }

    internal val verifyText: @Composable RowScope.() -> Unit = {
        Text("Verify")
    }

    internal val otpBackToLoginText: @Composable RowScope.() -> Unit = {
        Text("Back to login")
    }

    /**
     * clockInText, continueLastText and clockOutText are captions only; they carry no click logic,
     * which stays with the button that places them.
     */
    internal val clockInText: @Composable RowScope.() -> Unit = {
        Text("Clock In")
    }

    internal val continueLastText: @Composable RowScope.() -> Unit = {
        Text("Continue last")
    }

    internal val clockOutText: @Composable RowScope.() -> Unit = {
        Text("Clock Out")
    }

    internal val projectLabel: @Composable () -> Unit = {
        Text("Project")
    }

    internal val noProjectText: @Composable () -> Unit = {
        Text("No project")
    }

    internal val noProjectsYetText: @Composable () -> Unit = {
        Text("No projects yet. Add tasks in ObtaRia.")
    }

    internal val clientLabel: @Composable () -> Unit = {
        Text("Client")
    }

    internal val noClientText: @Composable () -> Unit = {
        Text("No client")
    }

    internal val noClientsYetText: @Composable () -> Unit = {
        Text("No clients yet. Add customers in Accounting.")
    }

    internal val notesLabel: @Composable () -> Unit = {
        Text("Notes (optional)")
    }

    internal val saveDetailsText: @Composable RowScope.() -> Unit = {
        Text("Save details")
    }

    internal val logOutText: @Composable RowScope.() -> Unit = {
        Text("Log Out")
    }

    internal val submitAllTitle: @Composable () -> Unit = {
        Text("Submit all drafts?")
    }

    /**
     * This text and deleteDraftWarning tell the user that submitted entries cannot be edited and
     * that deletion cannot be undone; they are display strings only and enforce neither rule.
     */
    internal val submitAllWarning: @Composable () -> Unit = {
        Text("This sends every draft for manager approval. You cannot edit those entries after they are submitted.")
    }

    internal val submitAllText: @Composable RowScope.() -> Unit = {
        Text("Submit all")
    }

    internal val submitAllCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteDraftTitle: @Composable () -> Unit = {
        Text("Delete this draft?")
    }

    internal val deleteDraftWarning: @Composable () -> Unit = {
        Text("This removes the draft timesheet. You cannot undo this.")
    }

    internal val deleteText: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val deleteCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * These fields label the server address and names; they only display text and do no checking
     * of what the user types.
     */
    internal val serverUrlLabel: @Composable () -> Unit = {
        Text("Server URL")
    }

    internal val liveNameLabel: @Composable () -> Unit = {
        Text("Live name")
    }

    internal val liveUrlLabel: @Composable () -> Unit = {
        Text("Live Clock API URL")
    }

    internal val localNameLabel: @Composable () -> Unit = {
        Text("Local name")
    }

    internal val localUrlLabel: @Composable () -> Unit = {
        Text("Local Clock API URL")
    }

    internal val serverSettingsCancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val deleteDraftText: @Composable RowScope.() -> Unit = {
        Text("Delete draft")
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val entryContinueText: @Composable RowScope.() -> Unit = {
        Text("Continue")
    }

    internal val editTimesText: @Composable RowScope.() -> Unit = {
        Text("Edit times")
    }

    internal val submitForApprovalText: @Composable RowScope.() -> Unit = {
        Text("Submit for approval")
    }

    /**
     * Like the other RowScope entries, this relies on the enclosing button to supply its layout
     * and click handling.
     */
    internal val downloadUpdateText: @Composable RowScope.() -> Unit = {
        Text("Download update")
    }
}
