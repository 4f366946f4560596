package `in`.drarivo.dial

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.data.DialApi
import `in`.drarivo.dial.data.DialApiException
import `in`.drarivo.dial.stubs.DialHost
import `in`.drarivo.dial.stubs.DialHostRule
import `in`.drarivo.dial.ui.formatInstant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    @get:Rule(order = 0) val host = DialHostRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun launchSignedIn(): ActivityScenario<DialActivity> {
        signIn()
        return ActivityScenario.launch<DialActivity>(DialActivity::class.java).also { compose.waitForText("Asha Verma") }
    }

    private fun nextCallIntent(): Intent = shadowOf(app).nextStartedActivity

    /** The user comes back to Dial after the phone app had the call. */
    private fun returnFromPhoneApp(scenario: ActivityScenario<DialActivity>) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test
    fun customerDetailEditsAndClearsTheCallback() {
        launchSignedIn()
        compose.onNodeWithText("Rahul Mehta").performClick()
        compose.onNodeWithText("‹  Call list").assertExists()
        compose.onNodeWithText("Wants the revised quote").assertExists()
        compose.onNodeWithText("Asked for the revised quote").assertExists()

        val at = ZonedDateTime.now(ZoneId.systemDefault()).plusDays(3).withHour(15).withMinute(30)
        compose.onNodeWithText("Edit").performClick()
        DialHost.answerDateTimePickers(at.toLocalDateTime())
        compose.waitForText("Next callback: ${formatInstant(at.withSecond(0).withNano(0).toInstant().toString())}")
        val reminders = app.getSharedPreferences("smay_dial_reminders", 0)
        assertTrue(reminders.all.keys.any { it.startsWith("callback-") })

        compose.onNodeWithText("No callback").performClick()
        compose.waitForText("No callback scheduled")
        assertTrue(reminders.all.isEmpty())
        compose.onNodeWithText("Status: no callback").assertExists()

        compose.onNodeWithText("Message").performClick()
        compose.waitForText("Mobile number")
        compose.onNodeWithText("91234 56780").assertExists()
    }

    @Test
    fun newCustomerIsSavedThenCalled() {
        launchSignedIn()
        compose.onNodeWithContentDescription("New customer").performClick()
        compose.inDialog("Call").performClick()
        compose.waitForText("Enter the customer's phone number.")
        compose.onNode(hasText("Name (optional)") and hasAnyAncestor(isDialog())).performTextInput("Kiran Rao")
        compose.onNode(hasText("Phone number") and hasAnyAncestor(isDialog())).performTextInput("90000 11111")
        compose.inDialog("Call").performClick()
        compose.waitForText("‹  Call list")
        compose.onNodeWithText("Kiran Rao").assertExists()
        assertEquals("tel:90000%2011111", nextCallIntent().data.toString())
    }

    @Test
    fun callReturnOpensTheOutcomeAndTheListShowsIt() {
        val scenario = launchSignedIn()
        compose.onNodeWithContentDescription("Call Asha Verma").performClick()
        val intent = nextCallIntent()
        assertEquals(DialPadActivity::class.java.name, intent.component?.className)
        assertEquals("+91 98765 43210", intent.getStringExtra(DialPadActivity.EXTRA_NUMBER))
        assertTrue(intent.getBooleanExtra(DialPadActivity.EXTRA_AUTO_CALL, false))

        returnFromPhoneApp(scenario)
        compose.waitForText("Short call note")
        compose.inDialog("Interested").performClick()
        compose.inDialog("Short call note").performTextInput("Wants a catalogue")
        compose.inDialog("Save").performClick()
        compose.waitForText("‹  Call list")
        compose.waitForText("interested")
        compose.onNodeWithText("Wants a catalogue").assertExists()
    }

    @Test
    fun aNumberSharedByCustomersAsksWhichOneFirst() {
        val store = signIn()
        DialApi(store).createContact("Asha's office", "098765 43210")
        val scenario = ActivityScenario.launch<DialActivity>(DialActivity::class.java)
        compose.waitForText("Asha's office")
        compose.onNodeWithText("Keypad").performClick()
        "9876543210".forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        compose.firstUnlabelledButton().performClick()
        compose.waitForText("Cancel")
        compose.onNode(hasText("9876543210") and hasAnyAncestor(isDialog())).assertExists()
        compose.onAllNodes(hasText("Call") and hasAnyAncestor(isDialog()))[0].performClick()
        assertEquals("9876543210", nextCallIntent().getStringExtra(DialPadActivity.EXTRA_NUMBER))
        returnFromPhoneApp(scenario)
        compose.waitForText("Short call note")
        compose.inDialog("Asha's office").assertExists()
    }

    @Test
    fun voiceNoteFillsTheOutcomeAndSuggestsAMessage() {
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = launchSignedIn()
        compose.onNodeWithContentDescription("Call Priya Nair").performClick()
        returnFromPhoneApp(scenario)
        compose.waitForText("Short call note")
        compose.onNodeWithContentDescription("Voice note").performClick()
        val said = "Interested, call me tomorrow at 5 pm, order of 25000"
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(
            Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(said)) },
        )
        val fivePm = ZonedDateTime.now(ZoneId.systemDefault()).plusDays(1).withHour(17).withMinute(0).withSecond(0).withNano(0)
        compose.waitForText("Callback: ${formatInstant(fivePm.toInstant().toString())}")
        // The note field and the assistant's summary both show what was said.
        compose.onAllNodes(hasText(said) and hasAnyAncestor(isDialog())).assertCountEquals(2)
        compose.inDialog("Save").performClick()

        compose.waitForText("Suggested customer message")
        compose.onNodeWithText("Tap to send message").performClick()
        compose.waitForText("Mobile number")
        compose.onNodeWithText("Hi Priya, thanks for your time today. I will call you back as we discussed.").assertExists()
        val priya = DialApi(DialTokenStore(app)).getWorkspace().contacts.first { it.name == "Priya Nair" }
        assertEquals("callback", priya.status)
        assertEquals(fivePm.toInstant().toString(), priya.callbackAt)
    }

    @Test
    fun apiRefreshesOnceThenGivesUpAndShowsTheServersError() {
        val store = signIn()
        DialHost.server!!.expireAccessTokens()
        val api = DialApi(store)
        assertEquals(3, api.getWorkspace().contacts.size)

        DialHost.server!!.expireAccessTokens()
        store.write(store.read()!!.copy(refreshToken = "revoked"))
        try {
            api.getWorkspace()
            fail("A failed refresh must not pass")
        } catch (e: DialApiException) {
            assertEquals(401, e.statusCode)
            assertEquals("Your session expired. Sign in again.", e.message)
        }
        assertNull(store.read())

        val fresh = signIn()
        try {
            DialApi(fresh).createContact("Nobody", "")
            fail("A customer without a phone number must be refused")
        } catch (e: DialApiException) {
            assertEquals("A phone number is required.", e.message)
        }
    }
}
