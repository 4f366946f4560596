/*
 * Robolectric tests that drive the app's phone features end to end. Contacts and call-log rows are
 * seeded through the content resolver into the stub providers that DialHostRule registers. Screens
 * are then launched and tapped through the Compose test API, and the outcome is read back from
 * Robolectric shadows: started intents, the role manager, the telecom manager and posted
 * notifications. The in-call tests build framework Call objects by reflection around an
 * InCallAdapter whose binder is a recording proxy, so a button tap can be checked as a named
 * adapter call. Several tests share static session state and real wall-clock time, so their sleeps
 * and looper idles matter.
 */
package `in`.drarivo.dial

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telecom.Call
import android.telecom.InCallAdapter
import android.telecom.ParcelableCall
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telecom.IInCallAdapter
import `in`.drarivo.dial.data.phone.CallFilter
import `in`.drarivo.dial.data.phone.CallHistoryRepository
import `in`.drarivo.dial.data.phone.PhoneContactsRepository
import `in`.drarivo.dial.stubs.DialHostRule
import `in`.drarivo.dial.telephony.DialCallCompletionStore
import `in`.drarivo.dial.telephony.DialCallSession
import `in`.drarivo.dial.telephony.DialInCallService
import `in`.drarivo.dial.ui.InCallActivity
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@RunWith(RobolectricTestRunner::class)
class PhoneTest {
    /**
     * Order 0 makes the host ready before the Compose rule: the stub server, telephony features,
     * the SMS binder and the content providers. The empty Compose rule starts no activity, so each
     * test launches its own through ActivityScenario.
     */
    @get:Rule(order = 0) val host = DialHostRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the real RoleManager, so a test can grant the dialer role partway through and
     * change which path the app takes.
     */
    private val roles = shadowOf(app.getSystemService(RoleManager::class.java))

    /**
     * Inserts one phone data row. Several rows with the same id form one contact, which the
     * grouping test relies on, and a null number is stored as null.
     */
    private fun contact(id: Long, name: String, number: String?, starred: Boolean = false) {
        app.contentResolver.insert(Phone.CONTENT_URI, ContentValues().apply {
            put(Phone.CONTACT_ID, id)
            put(Phone.DISPLAY_NAME, name)
            put(Phone.NUMBER, number)
            put(Phone.STARRED, if (starred) 1 else 0)
        })
    }

    /**
     * The date is in milliseconds. The repository orders and pages by it, so tests pick distinct
     * dates to fix the expected order.
     */
    private fun logCall(number: String, type: Int, date: Long, duration: Long = 0, name: String? = null) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.CACHED_NAME, name)
            put(CallLog.Calls.TYPE, type)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, duration)
        })
    }

    private fun launchSignedIn(): ActivityScenario<DialActivity> {
        signIn()
        // Blocks until the signed-in screen shows that text, so every caller starts from a loaded
        // list rather than a blank screen.
        return ActivityScenario.launch<DialActivity>(DialActivity::class.java).also { compose.waitForText("Asha Verma") }
    }

    /** Answers the last runtime permission request the activity made. */
    private fun answerPermissions(scenario: ActivityScenario<out Activity>, granted: Boolean) = scenario.onActivity { activity ->
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is granted on the shadow application first, so later checkSelfPermission
        // calls agree with the result delivered below.
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same result, so one call answers a combined
        // request.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    @Test
    fun contactsTabAsksForAccessThenListsFavoritesFirst() {
        contact(1, "Ravi Kumar", "98450 11111")
        contact(2, "Anil Shah", "98450 22222", starred = true)
        val scenario = launchSignedIn()
        compose.onNodeWithText("Contacts").performClick()
        compose.onNodeWithText("Allow contact access").assertExists()
        compose.onNodeWithText("Allow contacts").performClick()
        answerPermissions(scenario, granted = true)
        compose.waitForText("FAVORITES")
        compose.onNodeWithText("Ravi Kumar").assertExists()
        compose.onNodeWithContentDescription("Call Ravi Kumar").performClick()
        // nextStartedActivity removes and returns the most recent started intent, so each check
        // consumes it.
        assertEquals("98450 11111", shadowOf(app).nextStartedActivity.getStringExtra(DialPadActivity.EXTRA_NUMBER))
        compose.onNodeWithContentDescription("Message Anil Shah").performClick()
        compose.waitForText("Mobile number")
        compose.onNodeWithText("98450 22222").assertExists()
    }

    @Test
    fun keypadDialsTheNumberTyped() {
        launchSignedIn()
        compose.onNodeWithText("Keypad").performClick()
        "984501".forEach { compose.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        compose.firstUnlabelledButton().performClick()
        assertEquals("984501", shadowOf(app).nextStartedActivity.getStringExtra(DialPadActivity.EXTRA_NUMBER))
    }

    @Test
    fun searchFindsContactsAndRecentCalls() {
        // Granted before launch, so search reads both providers without showing a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG)
        contact(1, "Meena Joshi", "98450 33333")
        logCall("98450 33333", CallLog.Calls.MISSED_TYPE, 1_000, name = "Meena Joshi")
        logCall("90000 44444", CallLog.Calls.OUTGOING_TYPE, 2_000)
        launchSignedIn()
        compose.onNodeWithText("Search").performClick()
        compose.onNodeWithText("Search names, numbers, and call history").performTextInput("Meena")
        compose.waitForText("CONTACTS")
        compose.onNodeWithText("RECENT CALLS").assertExists()
        compose.onNode(hasText("Missed", substring = true)).assertExists()
        // The query matches only the contact's name, so the outgoing call to an unrelated, unnamed
        // number must not be listed.
        compose.onNodeWithText("90000 44444").assertDoesNotExist()
    }

    @Test
    fun phoneSetupAsksForAccessThenForTheDialerRole() {
        val scenario = launchSignedIn()
        compose.onNodeWithText("Keypad").performClick()
        compose.onNodeWithText("Phone setup").performClick()
        answerPermissions(scenario, granted = true)
        // After access is granted, the next started intent should be the role request, not a call.
        val request = shadowOf(app).nextStartedActivity
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.action)
        assertEquals(RoleManager.ROLE_DIALER, request.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The role is marked held before the result arrives, so the app's check after RESULT_OK
        // sees it and hides the setup prompt.
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, null) }
        compose.waitUntil { compose.onAllNodes(hasText("Phone setup")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun dialPadPlacesTelLinksThroughThePhoneAppOrTelecom() {
        // Without the dialer role, a tap should start an ACTION_CALL intent through the phone app.
        val scenario = ActivityScenario.launch<DialPadActivity>(Intent(Intent.ACTION_DIAL, Uri.parse("tel:98450 55555")).setPackage(app.packageName))
        compose.waitForText("98450 55555")
        compose.firstUnlabelledButton().performClick()
        answerPermissions(scenario, granted = true)
        val call = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The space in the number is percent-encoded in the resulting tel URI, so "98450 55555"
        // becomes "98450%2055555".
        assertEquals("tel:98450%2055555", call.data.toString())
        scenario.close()

        // With the role held, the dial pad places the call through TelecomManager instead. The
        // link has only four trailing digits, and tapping 6 completes "98450 66666".
        roles.addHeldRole(RoleManager.ROLE_DIALER)
        ActivityScenario.launch<DialPadActivity>(Intent(Intent.ACTION_DIAL, Uri.parse("tel:98450 6666")).setPackage(app.packageName))
        compose.onNode(hasText("6") and hasClickAction()).performClick()
        compose.waitForText("98450 66666")
        compose.firstUnlabelledButton().performClick()
        val placed = shadowOf(app.getSystemService(android.telecom.TelecomManager::class.java)).lastOutgoingCall
        assertEquals("98450 66666", placed.address.schemeSpecificPart)
    }

    /**
     * Names of every IInCallAdapter method the framework invoked, in call order, so taps can be
     * checked by name.
     */
    private val adapterCalls = mutableListOf<String>()
    private val adapter = InCallAdapter(
        Proxy.newProxyInstance(IInCallAdapter::class.java.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, _ ->
            adapterCalls += method.name
            // Every proxied method returns null after recording its name.
            null
        } as IInCallAdapter,
    )

    /** A call as Telecom hands it to the in-call service, and its later updates. */
    private fun telecomCall(id: String, number: String, state: Int): Call {
        // Both hidden constructors get the recording adapter, the app's package name and the int
        // 34, so commands from the Call reach the proxy.
        val phone = ReflectionHelpers.callConstructor(
            android.telecom.Phone::class.java,
            ClassParameter.from(InCallAdapter::class.java, adapter),
            ClassParameter.from(String::class.java, app.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType!!, 34),
        )
        val call = ReflectionHelpers.callConstructor(
            Call::class.java,
            ClassParameter.from(android.telecom.Phone::class.java, phone),
            ClassParameter.from(String::class.java, id),
            ClassParameter.from(InCallAdapter::class.java, adapter),
            ClassParameter.from(String::class.java, app.packageName),
            ClassParameter.from(Int::class.javaPrimitiveType!!, 34),
        )
        // A fresh Call carries no state or handle until its first update, so the caller's number
        // and state are applied at once.
        return call.also { update(it, number, state) }
    }

    private fun update(call: Call, number: String, state: Int) {
        // The parcel reuses the call's own internal id so internalUpdate accepts it as an update
        // to this Call.
        val parcel = ParcelableCall.ParcelableCallBuilder().setId(ReflectionHelpers.callInstanceMethod<String>(call, "internalGetCallId"))
            .setState(state).setHandle(Uri.fromParts("tel", number, null)).setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList()).setCannedSmsResponses(emptyList()).createParcelableCall()
        ReflectionHelpers.callInstanceMethod<Any>(
            call,
            "internalUpdate",
            ClassParameter.from(ParcelableCall::class.java, parcel),
            ClassParameter.from(Map::class.java, mutableMapOf<String, Call>()),
        )
        // Idling the main looper runs the callbacks the update posted, so session state is current
        // before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun inCallServiceTracksConnectedCallsAndTheirFollowUp() {
        val controller = Robolectric.buildService(DialInCallService::class.java).create()
        // Telecom hands calls to the bound service.
        val service = controller.get()

        // A call that is removed without ever being active should leave no completion record.
        val unanswered = telecomCall("c1", "98765 43210", Call.STATE_DIALING)
        service.onCallAdded(unanswered)
        ShadowLooper.idleMainLooper()
        // Adding a call starts the in-call screen.
        assertEquals(InCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        service.onCallRemoved(unanswered)
        ShadowLooper.idleMainLooper()
        assertNull(DialCallCompletionStore.peek(app))

        val incoming = telecomCall("c2", "98765 43210", Call.STATE_RINGING)
        service.onCallAdded(incoming)
        ShadowLooper.idleMainLooper()
        // Ringing then active marks the call as answered, and the later completion reports it as
        // incoming.
        update(incoming, "98765 43210", Call.STATE_ACTIVE)
        assertEquals(Call.STATE_ACTIVE, DialCallSession.callState)
        update(incoming, "98765 43210", Call.STATE_HOLDING)
        assertTrue(DialCallSession.isHeld)
        // Real time passes here because the session measures duration with the wall clock: 1.1 s
        // gives the durationSeconds >= 1 checked below.
        Thread.sleep(1_100)
        service.onCallRemoved(incoming)
        ShadowLooper.idleMainLooper()
        val completion = DialCallCompletionStore.peek(app)!!
        assertEquals("98765 43210", completion.phoneNumber)
        assertEquals("incoming", completion.direction)
        assertTrue(completion.durationSeconds >= 1)
        // Exactly one follow-up notification is expected, titled with the number.
        val followUp = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("How did the call with 98765 43210 go?", followUp.extras.getString("android.title"))

        controller.destroy()
        // Destroying the service clears the session's reference to it.
        assertNull(DialCallSession.service)

        // The follow-up opens Dial on the outcome for the customer with that number.
        launchSignedIn()
        compose.waitForText("Short call note")
        compose.inDialog("Asha Verma").assertExists()
    }

    @Test
    fun inCallScreenButtonsReachTheCall() {
        val controller = Robolectric.buildService(DialInCallService::class.java).create()
        val call = telecomCall("c3", "90000 77777", Call.STATE_RINGING)
        controller.get().onCallAdded(call)
        ShadowLooper.idleMainLooper()
        ActivityScenario.launch(InCallActivity::class.java)
        compose.waitForText("Incoming call")
        compose.onNodeWithContentDescription("Answer").performClick()
        // Answering goes through the Call to the adapter proxy, so the recorded name proves the
        // button reached Telecom.
        assertTrue("answerCall" in adapterCalls)

        update(call, "90000 77777", Call.STATE_ACTIVE)
        compose.waitForText("Connected")
        compose.onNodeWithContentDescription("Microphone").performClick()
        assertTrue(DialCallSession.isMuted)
        compose.onNodeWithContentDescription("Speaker").performClick()
        assertTrue(DialCallSession.isSpeaker)
        compose.onNodeWithContentDescription("Keypad").performClick()
        compose.onNodeWithText("5").performClick()
        // Advances the main looper 200 ms before both tones are checked, so a stop that is posted
        // with a delay has also run.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue("playDtmfTone" in adapterCalls && "stopDtmfTone" in adapterCalls)
        compose.firstUnlabelledButton().performClick()
        assertTrue("disconnectCall" in adapterCalls)
        controller.get().onCallRemoved(call)
    }

    @Test
    fun callLogFiltersAndPagesNewestFirst() {
        logCall("1", CallLog.Calls.INCOMING_TYPE, 1_000)
        logCall("2", CallLog.Calls.OUTGOING_TYPE, 2_000)
        logCall("3", CallLog.Calls.MISSED_TYPE, 3_000)
        logCall("4", CallLog.Calls.ANSWERED_EXTERNALLY_TYPE, 4_000)
        logCall("5", CallLog.Calls.OUTGOING_TYPE, 5_000)
        val history = CallHistoryRepository(app)
        // Newest first by date: 5_000 down to 1_000.
        assertEquals(listOf("5", "4", "3", "2", "1"), history.loadCalls(CallFilter.ALL).map { it.number })
        assertEquals(listOf("3"), history.loadCalls(CallFilter.MISSED).map { it.number })
        // Answered-elsewhere calls count as incoming, so "4" joins "1".
        assertEquals(listOf("4", "1"), history.loadCalls(CallFilter.INCOMING).map { it.number })
        assertEquals(listOf("5", "2"), history.loadCalls(CallFilter.OUTGOING).map { it.number })
        // Paging: rows dated exactly beforeMillis are left out; the limit is held to 1..200.
        assertEquals(listOf("2"), history.loadCalls(CallFilter.OUTGOING, beforeMillis = 5_000).map { it.number })
        // A limit of 0 is raised to 1, so only the newest row, "5", comes back.
        assertEquals(listOf("5"), history.loadCalls(CallFilter.ALL, limit = 0).map { it.number })
        repeat(200) { logCall("9", CallLog.Calls.INCOMING_TYPE, 10_000L + it) }
        // There are now 205 rows, but 500 is cut to 200.
        assertEquals(200, history.loadCalls(CallFilter.ALL, limit = 500).size)
    }

    @Test
    fun phoneContactsAreGroupedPerContactWithFavoritesFirst() {
        contact(1, "zara", "111")
        contact(1, "zara", "111")
        // The duplicate "111" collapses to one entry and the blank " " is dropped, so the contact
        // keeps ["111", "222"].
        contact(1, "zara", " ")
        contact(1, "zara", "222")
        contact(2, "Bela", "333")
        // A blank name shows as "Unknown contact", and starring puts it first. The rest sort by
        // name regardless of case, so lowercase "zara" comes after "Bela".
        contact(3, "  ", "444", starred = true)
        contact(4, "Amit", "98450 55555")
        val contacts = PhoneContactsRepository(app).loadContacts()
        assertEquals(listOf("Unknown contact", "Amit", "Bela", "zara"), contacts.map { it.displayName })
        assertEquals(listOf("111", "222"), contacts.last().phoneNumbers)
        // The query is trimmed and matched as a digit substring, so only "98450 55555" contains
        // "5555".
        assertEquals(listOf("Amit"), PhoneContactsRepository(app).loadContacts(" 5555 ").map { it.displayName })
    }

    @Test
    fun withCallLogAccessOnlyAnAnsweredCallCountsAsAReturn() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG)
        val scenario = launchSignedIn()
        compose.onNodeWithContentDescription("Call Asha Verma").performClick()
        // Dropping to STARTED and back to RESUMED stands in for leaving for the phone app and
        // returning, which triggers the call-log check.
        scenario.moveToState(Lifecycle.State.STARTED)
        // The logged outgoing call has zero duration, so it was not answered and must not count as
        // a return, even though its number carries a country prefix.
        logCall("+91 98765 43210", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), duration = 0)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Waits 2.5 s of real time, then drains the looper, so the app's check runs its course
        // before the absence of the note is asserted.
        Thread.sleep(2_500)
        ShadowLooper.idleMainLooper()
        compose.onNodeWithText("Short call note").assertDoesNotExist()

        compose.onNodeWithText("Call now").performClick()
        scenario.moveToState(Lifecycle.State.STARTED)
        // A duration of 42 seconds marks the call as answered, so the note dialog should open.
        logCall("98765 43210", CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), duration = 42)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("Short call note")
    }
}
