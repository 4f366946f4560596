package `in`.drarivo.dial

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.stubs.DialHost
import `in`.drarivo.dial.stubs.DialHostRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule(order = 0) val host = DialHostRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun workEmailCodeSignsInAndShowsTheCallList() {
        ActivityScenario.launch(DialActivity::class.java)
        compose.onNodeWithText("Work email").performTextInput("ravi@drarivo.in")
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("6-digit code")
        // The stub server reports the code it issued, and the wrong code is picked so it can never
        // equal it.
        val code = DialHost.server!!.codeFor("ravi@drarivo.in")!!
        val wrong = if (code == "000000") "111111" else "000000"
        compose.onNodeWithText("6-digit code").performTextInput(wrong)
        compose.onNodeWithText("Verify code").performClick()
        compose.waitForText("That code is not right. Check the latest code and try again.")

        // Send code is pressed again without retyping, so the email entered before stays in the
        // field.
        compose.onNodeWithText("Change email").performClick()
        compose.onNodeWithText("Send code").performClick()
        compose.waitForText("6-digit code")
        compose.onNodeWithText("6-digit code").performTextInput(code)
        compose.onNodeWithText("Verify code").performClick()
        compose.waitForText("Asha Verma")
        compose.onNodeWithText("Rahul Mehta").assertExists()
        assertEquals("ravi@drarivo.in", DialTokenStore(app).read()?.email)
    }

    @Test
    fun googleSignInRunsThroughCredentialManager() {
        ActivityScenario.launch(DialActivity::class.java)
        compose.onNodeWithText("Continue with Google").performClick()
        compose.waitForText("Asha Verma")
        assertEquals("meera.iyer@drarivo.in", DialTokenStore(app).read()?.email)
    }

    @Test
    fun storedSessionRefreshesAfterA401AndSignsOut() {
        val store = signIn("lena@drarivo.in")
        val before = store.read()!!
        // Expiring tokens makes the first request after launch fail with 401, so the call list
        // only shows if the app refreshes and stores a new access token.
        DialHost.server!!.expireAccessTokens()

        ActivityScenario.launch(DialActivity::class.java)
        compose.waitForText("Asha Verma")
        assertNotEquals(before.accessToken, store.read()!!.accessToken)

        compose.onNodeWithText("‹  Home").performClick()
        compose.onNodeWithText("Sign out").performClick()
        compose.onNodeWithText("Sign out of Dial?").assertExists()
        // Once the confirmation opens, two Sign out texts show, so the tap targets the dialog's
        // button.
        compose.inDialog("Sign out").performClick()
        compose.waitForText("Set up Dial")
        assertNull(store.read())
    }

    @Test
    fun handWrittenResourceIdsResolve() {
        assertEquals("smay_dial_icon", app.resources.getResourceEntryName(R.drawable.smay_dial_icon))
        assertEquals("dial_file_paths", app.resources.getResourceEntryName(R.xml.dial_file_paths))
        app.resources.getXml(R.xml.dial_file_paths).close()
    }
}
