package `in`.drarivo.dial

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.data.DialApi
import `in`.drarivo.dial.stubs.DialHost

/** Signs in through the stub server as the app would, leaving the session in the app's store. */
internal fun signIn(email: String = "ravi@drarivo.in"): DialTokenStore {
    val store = DialTokenStore(ApplicationProvider.getApplicationContext())
    DialApi(store).sendCode(email)
    DialApi(store).verifyCode(email, DialHost.server!!.codeFor(email)!!)
    return store
}

internal fun ComposeTestRule.waitForText(text: String) = waitUntil(10_000) {
    onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}

internal fun ComposeTestRule.inDialog(text: String): SemanticsNodeInteraction =
    onNode(hasText(text) and hasAnyAncestor(isDialog()))

/** The first button with neither text nor description: the keypad's call button, the in-call end button. */
internal fun ComposeTestRule.firstUnlabelledButton(): SemanticsNodeInteraction = onAllNodes(
    SemanticsMatcher("unlabelled button") {
        it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsProperties.Text) == null &&
            it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    },
)[0]
