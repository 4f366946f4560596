package `in`.drarivo.dial.ui

import android.Manifest
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import `in`.drarivo.dial.BuildConfig
import `in`.drarivo.dial.DialManualReminder
import `in`.drarivo.dial.DialReminderScheduler
import `in`.drarivo.dial.auth.DialTokenStore
import `in`.drarivo.dial.callback.parsePostCallPhrase
import `in`.drarivo.dial.data.DialApi
import `in`.drarivo.dial.data.DialApiException
import `in`.drarivo.dial.data.DialAppUpdate
import `in`.drarivo.dial.data.DialCallAssistantSuggestion
import `in`.drarivo.dial.data.DialContact
import `in`.drarivo.dial.data.DialSession
import `in`.drarivo.dial.data.DialSnapshot
import `in`.drarivo.dial.data.phone.CallFilter
import `in`.drarivo.dial.data.phone.CallHistoryRepository
import `in`.drarivo.dial.data.phone.DeviceCallEntry
import `in`.drarivo.dial.data.phone.PhoneContact
import `in`.drarivo.dial.data.phone.PhoneContactsRepository
import `in`.drarivo.dial.data.phone.SmsConversation
import `in`.drarivo.dial.data.phone.SmsMessage
import `in`.drarivo.dial.data.phone.SmsRepository
import `in`.drarivo.dial.telephony.DialCallCompletion
import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Stands for "no customer" in the state holders that DialAppStartCall* share. */
private val NoContact = DialContact("", "", "", "", "", "", "", null, "")

private val Outcomes = listOf(
    "callback" to "Call back later",
    "interested" to "Interested",
    "not_interested" to "Not interested",
    "no_callback" to "No callback needed",
    "converted" to "Converted",
    "no_answer" to "No answer",
    "busy" to "Busy",
    "do_not_call" to "Do not call",
)

/** The call the outcome dialog is for: a pending hand-off (no completion) or a stored completion. */
private data class OutcomeTarget(val contact: DialContact, val completion: DialCallCompletion?)

@Composable
internal fun DialApp(
    api: DialApi,
    tokenStore: DialTokenStore,
    isDefaultPhoneApp: Boolean,
    isDefaultSmsApp: Boolean,
    phoneReturnSequence: Int,
    completedCall: DialCallCompletion?,
    onCallCompletionHandled: (String) -> Unit,
    resumeSequence: Int,
    smsLaunchSequence: Int,
    smsAddressFromLaunch: String?,
    smsBodyFromLaunch: String?,
    smsThreadFromLaunch: Long?,
    onRequestPhoneRole: () -> Unit,
    onRequestSmsRole: () -> Unit,
    onRequestExactAlarm: () -> Unit,
    onCall: (String) -> Unit,
    speechRecognizerLauncher: DialRecognitionStarter,
    onInstallDialUpdate: (File, DialAppUpdate) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var session by remember { mutableStateOf(tokenStore.read()) }
    val signedIn = session
    if (signedIn == null) {
        SignInScreen(api, scope, onSignedIn = { session = it })
        return
    }

    val snapshot = remember { mutableStateOf(DialSnapshot("Dial", signedIn.displayName, signedIn.email, "", emptyList(), emptyList())) }
    val leadMatchChoices = remember { mutableStateOf(emptyList<DialContact>()) }
    val matchCallNumber = remember { mutableStateOf("") }
    val pendingCallNumber = remember { mutableStateOf("") }
    val pendingCallContact = remember { mutableStateOf(NoContact) }
    val selectedContact = remember { mutableStateOf(NoContact) }
    val tab = remember { mutableStateOf(DialTab.HOME) }
    val showLeads = remember { mutableStateOf(true) }
    val startCall = remember { DialAppStartCall(onCall, snapshot, leadMatchChoices, matchCallNumber, pendingCallNumber, pendingCallContact, selectedContact, tab, showLeads) }
    val startCallFromPhone = remember { DialAppStartCallFromPhone(onCall, snapshot, leadMatchChoices, matchCallNumber, pendingCallNumber, pendingCallContact, selectedContact, tab, showLeads) }
    val startCallForNewContact = remember { DialAppStartCallForNewContact(onCall, snapshot, leadMatchChoices, matchCallNumber, pendingCallNumber, pendingCallContact, selectedContact, tab, showLeads) }

    // Messages state, shared with the Messages tab so other tabs can open a thread or a new text.
    val smsRepository = remember { SmsRepository(context) }
    val selectedThread = remember { mutableStateOf<SmsConversation?>(null) }
    val isNewMessage = remember { mutableStateOf(false) }
    val draftNumber = remember { mutableStateOf("") }
    val draftName = remember { mutableStateOf("") }
    val draftBody = remember { mutableStateOf("") }
    val threadMessages = remember { mutableStateOf(emptyList<SmsMessage>()) }
    val openThread = remember { DialAppOpenThread(selectedThread, isNewMessage, draftNumber, draftName, draftBody, smsRepository, threadMessages) }
    val openMessage: (String, String?) -> Unit = { number, name ->
        selectedThread.value = null
        isNewMessage.value = true
        draftNumber.value = number
        draftName.value = name.orEmpty()
        tab.value = DialTab.MESSAGES
    }

    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    var outcomeTarget by remember { mutableStateOf<OutcomeTarget?>(null) }
    var suggestedMessage by remember { mutableStateOf<SuggestedDialMessage?>(null) }
    var showSignOut by remember { mutableStateOf(false) }
    var showUpdates by remember { mutableStateOf(false) }
    var showNewContact by remember { mutableStateOf(false) }

    // Any call that fails because the session is gone (a refresh that failed clears the store)
    // returns to sign-in.
    val runApi: (suspend () -> Unit) -> Unit = { block ->
        scope.launch {
            try {
                block()
            } catch (e: DialApiException) {
                error = e.message
                if (e.statusCode == 401) session = tokenStore.read()
            }
        }
    }

    LaunchedEffect(signedIn, resumeSequence, reloadKey) {
        try {
            snapshot.value = withContext(Dispatchers.IO) { api.getWorkspace() }
            error = null
            // A selected customer is refreshed from the new workspace.
            val selected = selectedContact.value
            if (selected.id.isNotBlank()) {
                selectedContact.value = snapshot.value.contacts.firstOrNull { it.id == selected.id } ?: NoContact
            }
        } catch (e: DialApiException) {
            error = e.message
            if (e.statusCode == 401) session = tokenStore.read()
        }
    }

    // A return from the phone app for the customer being called opens the outcome dialog.
    LaunchedEffect(phoneReturnSequence) {
        val contact = pendingCallContact.value
        if (phoneReturnSequence > 0 && completedCall == null && contact.id.isNotBlank()) {
            outcomeTarget = OutcomeTarget(contact, null)
            pendingCallContact.value = NoContact
        }
    }
    // A call that Dial itself connected (stored completion) is matched to a customer by number.
    LaunchedEffect(completedCall?.id, snapshot.value) {
        val completion = completedCall ?: return@LaunchedEffect
        if (outcomeTarget?.completion?.id == completion.id) return@LaunchedEffect
        val pending = pendingCallContact.value.takeIf { samePhone(it.phone, completion.phoneNumber) }
        val contact = pending ?: snapshot.value.contacts.firstOrNull { samePhone(it.phone, completion.phoneNumber) }
        if (contact != null) {
            pendingCallContact.value = NoContact
            outcomeTarget = OutcomeTarget(contact, completion)
        } else if (snapshot.value.memberId.isNotBlank()) {
            // The workspace is loaded and no customer has this number: nothing to log.
            onCallCompletionHandled(completion.id)
        }
    }
    LaunchedEffect(smsLaunchSequence) {
        if (smsLaunchSequence == 0) return@LaunchedEffect
        tab.value = DialTab.MESSAGES
        val thread = smsThreadFromLaunch?.let { id ->
            withContext(Dispatchers.IO) { smsRepository.loadConversations() }.firstOrNull { it.threadId == id }
        }
        if (thread != null) {
            openThread(thread)
        } else {
            openMessage(smsAddressFromLaunch.orEmpty(), null)
            draftBody.value = smsBodyFromLaunch.orEmpty()
        }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                DialTab.entries.forEach { item ->
                    NavigationBarItem(
                        selected = tab.value == item,
                        onClick = { tab.value = item },
                        icon = { Icon(tabIcon(item), contentDescription = null) },
                        label = { Text(item.title, fontSize = 11.sp) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 18.dp, vertical = 6.dp))
            }
            if (!isDefaultPhoneApp && tab.value in listOf(DialTab.CONTACTS, DialTab.KEYPAD, DialTab.SEARCH)) {
                PhoneSetupCard(onRequestPhoneRole)
            }
            when (tab.value) {
                DialTab.HOME -> HomeTab(
                    api = api,
                    snapshot = snapshot.value,
                    selectedContact = selectedContact,
                    showLeads = showLeads,
                    onCall = startCall,
                    onMessage = { contact -> openMessage(contact.phone, contact.name) },
                    runApi = runApi,
                    onChanged = { reloadKey++ },
                    onNewContact = { showNewContact = true },
                    onShowUpdates = { showUpdates = true },
                    onSignOut = { showSignOut = true },
                )
                DialTab.CONTACTS -> ContactsTab(resumeSequence, startCallFromPhone, openMessage)
                DialTab.KEYPAD -> {
                    var number by remember { mutableStateOf("") }
                    DialPadScreen(
                        number,
                        { number = it },
                        { startCallFromPhone(number) },
                        context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY),
                    )
                }
                DialTab.SEARCH -> SearchTab(resumeSequence, startCallFromPhone, openMessage)
                DialTab.MESSAGES -> LocalMessagesScreen(
                    smsRepository = smsRepository,
                    isDefaultSmsApp = isDefaultSmsApp,
                    onRequestSmsRole = onRequestSmsRole,
                    selectedThread = selectedThread,
                    isNewMessage = isNewMessage,
                    draftNumber = draftNumber,
                    draftName = draftName,
                    draftBody = draftBody,
                    threadMessages = threadMessages,
                    onOpenThread = openThread,
                )
                DialTab.REMINDERS -> RemindersTab(
                    contacts = snapshot.value.contacts,
                    resumeSequence = resumeSequence,
                    onRequestExactAlarm = onRequestExactAlarm,
                    onSelect = { contact ->
                        selectedContact.value = contact
                        showLeads.value = true
                        tab.value = DialTab.HOME
                    },
                )
            }
        }
    }

    if (leadMatchChoices.value.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { leadMatchChoices.value = emptyList() },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { leadMatchChoices.value = emptyList() }, content = ComposableSingletons.cancelLeadMatchLabel) },
            title = { Text(matchCallNumber.value, fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    leadMatchChoices.value.forEach { contact ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(contact.name, fontWeight = FontWeight.SemiBold)
                                Text(contact.company.ifBlank { contact.status }, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            TextButton(
                                onClick = {
                                    val number = matchCallNumber.value
                                    leadMatchChoices.value = emptyList()
                                    pendingCallNumber.value = number
                                    pendingCallContact.value = contact
                                    onCall(number)
                                },
                                content = ComposableSingletons.callLeadMatchLabel,
                            )
                            TextButton(
                                onClick = {
                                    leadMatchChoices.value = emptyList()
                                    openMessage(matchCallNumber.value, contact.name)
                                },
                                content = ComposableSingletons.messageLeadMatchLabel,
                            )
                        }
                    }
                }
            },
        )
    }

    if (showNewContact) {
        NewContactDialog(
            api = api,
            onDismiss = { showNewContact = false },
            onCreated = { contact ->
                showNewContact = false
                snapshot.value = snapshot.value.copy(contacts = listOf(contact) + snapshot.value.contacts)
                reloadKey++
                startCallForNewContact(contact.phone)
            },
        )
    }

    outcomeTarget?.let { target ->
        OutcomeDialog(
            api = api,
            target = target,
            speechRecognizerLauncher = speechRecognizerLauncher,
            onLater = { outcomeTarget = null },
            onSaved = { suggestion ->
                outcomeTarget = null
                target.completion?.let { onCallCompletionHandled(it.id) }
                reloadKey++
                suggestion?.messageDraft?.takeIf { it.isNotBlank() }?.let {
                    suggestedMessage = SuggestedDialMessage(target.contact, it)
                }
            },
            runApi = runApi,
        )
    }

    suggestedMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { suggestedMessage = null },
            confirmButton = { TextButton(onClick = { suggestedMessage = null }, content = ComposableSingletons.suggestedMessageDoneLabel) },
            dismissButton = { TextButton(onClick = { suggestedMessage = null }, content = ComposableSingletons.suggestedMessageLaterLabel) },
            title = ComposableSingletons.suggestedMessageTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(message.body)
                    TextButton(
                        onClick = {
                            suggestedMessage = null
                            openMessage(message.contact.phone, message.contact.name)
                            draftBody.value = message.body
                        },
                        content = ComposableSingletons.tapToSendMessageLabel,
                    )
                }
            },
        )
    }

    if (showSignOut) {
        AlertDialog(
            onDismissRequest = { showSignOut = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showSignOut = false
                        tokenStore.clear()
                        session = null
                    },
                    content = ComposableSingletons.signOutLabel,
                )
            },
            dismissButton = { TextButton(onClick = { showSignOut = false }, content = ComposableSingletons.cancelSignOutLabel) },
            title = ComposableSingletons.signOutTitle,
            text = ComposableSingletons.signOutText,
        )
    }

    if (showUpdates) {
        UpdateDialog(api, onInstallDialUpdate, onDismiss = { showUpdates = false })
    }
}

@Composable
private fun SignInScreen(api: DialApi, scope: CoroutineScope, onSignedIn: (DialSession) -> Unit) {
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    val signInError = remember { mutableStateOf<String?>(null) }
    val isGooglePickerOpen = remember { mutableStateOf(false) }
    val run: (suspend () -> Unit) -> Unit = { block ->
        busy = true
        signInError.value = null
        scope.launch {
            try {
                block()
            } catch (e: DialApiException) {
                signInError.value = e.message
            } finally {
                busy = false
            }
        }
    }
    val onGoogleSignIn: (String, String) -> Unit = { idToken, nonce ->
        run { onSignedIn(withContext(Dispatchers.IO) { api.signInWithGoogle(idToken, nonce) }) }
    }
    val startGoogleSignIn = remember { DialSignInStartGoogleSignIn(scope, signInError, isGooglePickerOpen, context, onGoogleSignIn) }

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
    ) {
        ComposableSingletons.setUpDialTitle()
        OutlinedTextField(
            email,
            { email = it },
            Modifier.fillMaxWidth(),
            enabled = !codeSent,
            label = ComposableSingletons.workEmailLabel,
            singleLine = true,
        )
        if (codeSent) {
            notice?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            OutlinedTextField(
                code,
                { code = it.filter(Char::isDigit).take(6) },
                Modifier.fillMaxWidth(),
                label = ComposableSingletons.signInCodeLabel,
                singleLine = true,
            )
            Button(
                onClick = { run { onSignedIn(withContext(Dispatchers.IO) { api.verifyCode(email, code) }) } },
                enabled = !busy && code.length == 6,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Verify code") }
            TextButton(onClick = { codeSent = false; code = "" }, content = ComposableSingletons.changeEmailLabel)
        } else {
            Button(
                onClick = {
                    run {
                        notice = withContext(Dispatchers.IO) { api.sendCode(email) }
                        codeSent = true
                    }
                },
                enabled = !busy && email.contains('@'),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Send code") }
        }
        OutlinedButton(
            onClick = startGoogleSignIn,
            enabled = !busy && !isGooglePickerOpen.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Continue with Google") }
        signInError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Asks Credential Manager for a Google ID token for this app's server client id with a fresh
 * nonce, then hands both to onGoogleSignIn. A cancelled picker shows nothing.
 */
internal fun dialSignInStartGoogleSignIn(
    coroutineScope: CoroutineScope,
    signInError: MutableState<String?>,
    isGooglePickerOpen: MutableState<Boolean>,
    context: Context,
    onGoogleSignIn: (String, String) -> Unit,
) {
    if (isGooglePickerOpen.value) return
    isGooglePickerOpen.value = true
    signInError.value = null
    val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(SecureRandom()::nextBytes))
    val option = GetGoogleIdOption.Builder()
        .setServerClientId(BuildConfig.DIAL_GOOGLE_WEB_CLIENT_ID)
        .setFilterByAuthorizedAccounts(false)
        .setNonce(nonce)
        .build()
    coroutineScope.launch {
        try {
            val response = CredentialManager.create(context)
                .getCredential(context, GetCredentialRequest.Builder().addCredentialOption(option).build())
            val credential = response.credential
            if (credential is CustomCredential && credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                onGoogleSignIn(GoogleIdTokenCredential.createFrom(credential.data).idToken, nonce)
            } else {
                signInError.value = "Google did not return an account for Dial."
            }
        } catch (_: GetCredentialCancellationException) {
        } catch (e: GetCredentialException) {
            signInError.value = e.errorMessage?.toString() ?: "Google sign-in is not available on this phone."
        } finally {
            isGooglePickerOpen.value = false
        }
    }
}

@Composable
private fun HomeTab(
    api: DialApi,
    snapshot: DialSnapshot,
    selectedContact: MutableState<DialContact>,
    showLeads: MutableState<Boolean>,
    onCall: (String) -> Unit,
    onMessage: (DialContact) -> Unit,
    runApi: (suspend () -> Unit) -> Unit,
    onChanged: () -> Unit,
    onNewContact: () -> Unit,
    onShowUpdates: () -> Unit,
    onSignOut: () -> Unit,
) {
    val context = LocalContext.current
    val selected = selectedContact.value
    if (selected.id.isNotBlank()) {
        CustomerDetail(
            contact = selected,
            snapshot = snapshot,
            onBack = { selectedContact.value = NoContact },
            onCall = { onCall(selected.phone) },
            onMessage = { onMessage(selected) },
            onEdit = {
                pickDateTime(context, selected.callbackAt) { at ->
                    runApi {
                        withContext(Dispatchers.IO) { api.updateCallback(selected, at.toString()) }
                        scheduleCallbackReminder(context, selected, at.toString(), selected.callbackNote)
                        onChanged()
                    }
                }
            },
            onNoCallback = {
                runApi {
                    withContext(Dispatchers.IO) { api.clearCallback(selected) }
                    DialReminderScheduler.cancel(context, callbackReminderId(selected))
                    onChanged()
                }
            },
        )
        return
    }
    if (!showLeads.value) {
        Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(snapshot.workspaceName, fontSize = 27.sp, fontWeight = FontWeight.Bold)
            Text(snapshot.memberName, fontWeight = FontWeight.SemiBold)
            Text(snapshot.memberEmail, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("${snapshot.contacts.size} customers · ${snapshot.contacts.count { it.callbackAt != null }} with a callback")
            Button(onClick = { showLeads.value = true }) { Text("Call list") }
            OutlinedButton(onClick = onShowUpdates) { Text("Check for updates") }
            TextButton(onClick = onSignOut, content = ComposableSingletons.signOutLabel)
        }
        return
    }
    var query by remember { mutableStateOf("") }
    val contacts = snapshot.contacts.filter {
        query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) ||
            (query.any(Char::isDigit) && it.phone.filter(Char::isDigit).contains(query.filter(Char::isDigit)))
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { showLeads.value = false }, content = ComposableSingletons.backToHomeLabel)
            Text(snapshot.workspaceName, Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 18.sp)
            IconButton(onClick = onNewContact) { Icon(Icons.Default.PersonAdd, contentDescription = "New customer") }
        }
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth(),
            placeholder = ComposableSingletons.searchCustomersPlaceholder,
            leadingIcon = { Icon(Icons.Default.Search, null) },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )
        if (contacts.isEmpty()) {
            EmptyCard("No customers", if (query.isBlank()) "Customers you add or call show here." else "No customer matches \"$query\".")
        }
        val itemContent = CallsScreenItemContent(contacts, onSelect = { selectedContact.value = it }, onCall = { onCall(it.phone) })
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = contacts.size,
                key = CallsScreenKeyOf({ (it as DialContact).id }, contacts),
                contentType = CallsScreenContentTypeOf(CallsScreenDefaultContentType, contacts),
            ) { index -> itemContent(this, index) }
        }
    }
}

@Composable
private fun CustomerDetail(
    contact: DialContact,
    snapshot: DialSnapshot,
    onBack: () -> Unit,
    onCall: () -> Unit,
    onMessage: () -> Unit,
    onEdit: () -> Unit,
    onNoCallback: () -> Unit,
) {
    val calls = snapshot.calls.filter { it.contactId == contact.id }.sortedByDescending { it.calledAt }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item { TextButton(onClick = onBack, content = ComposableSingletons.backToCallListLabel) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(contact.name, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                Text(contact.phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (contact.company.isNotBlank()) Text(contact.company)
                if (contact.enquiry.isNotBlank()) Text(contact.enquiry, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("Status: ${contact.status.replace('_', ' ')}", fontWeight = FontWeight.SemiBold)
                Text(
                    contact.callbackAt?.let { "Next callback: ${formatInstant(it)}" } ?: "No callback scheduled",
                    color = MaterialTheme.colorScheme.primary,
                )
                if (contact.callbackNote.isNotBlank()) Text(contact.callbackNote, fontSize = 13.sp)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onCall, content = ComposableSingletons.callNowLabel)
                OutlinedButton(onClick = onMessage, content = ComposableSingletons.messageCustomerLabel)
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onEdit, content = ComposableSingletons.editCallbackLabel)
                TextButton(onClick = onNoCallback, content = ComposableSingletons.noCallbackLabel)
            }
        }
        items(calls, key = { it.id }) { call ->
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFB))) {
                Column(Modifier.fillMaxWidth().padding(12.dp)) {
                    Text(call.outcome.replace('_', ' '), fontWeight = FontWeight.SemiBold)
                    Text(formatInstant(call.calledAt), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (call.notes.isNotBlank()) Text(call.notes, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
private fun NewContactDialog(api: DialApi, onDismiss: () -> Unit, onCreated: (DialContact) -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var formError by remember { mutableStateOf<String?>(null) }
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = !saving,
                onClick = {
                    if (phone.none(Char::isDigit)) {
                        formError = "Enter the customer's phone number."
                        return@TextButton
                    }
                    saving = true
                    scope.launch {
                        try {
                            onCreated(withContext(Dispatchers.IO) { api.createContact(name.trim(), phone.trim()) })
                        } catch (e: DialApiException) {
                            formError = e.message
                        } finally {
                            saving = false
                        }
                    }
                },
                content = ComposableSingletons.callNewContactLabel,
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelNewContactLabel) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, label = ComposableSingletons.nameFieldLabel, singleLine = true)
                OutlinedTextField(phone, { phone = it }, label = ComposableSingletons.phoneFieldLabel, singleLine = true)
                formError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

@Composable
private fun OutcomeDialog(
    api: DialApi,
    target: OutcomeTarget,
    speechRecognizerLauncher: DialRecognitionStarter,
    onLater: () -> Unit,
    onSaved: (DialCallAssistantSuggestion?) -> Unit,
    runApi: (suspend () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val contact = target.contact
    var chosenOutcome by remember(target) { mutableStateOf<String?>(null) }
    var callbackAt by remember(target) { mutableStateOf<String?>(null) }
    var note by remember(target) { mutableStateOf("") }
    var detecting by remember(target) { mutableStateOf(false) }
    var suggestion by remember(target) { mutableStateOf<DialCallAssistantSuggestion?>(null) }
    var formError by remember(target) { mutableStateOf<String?>(null) }
    val selectOutcome: (String) -> Unit = { type ->
        chosenOutcome = type
        formError = null
        if (type == "callback" && callbackAt == null) {
            pickDateTime(context, null) { callbackAt = it.toString() }
        }
    }
    val outcomeContent = OutcomeItemContent(Outcomes, detecting, { OutcomeDialogSelectOutcome(selectOutcome, it)() }, chosenOutcome)
    AlertDialog(
        onDismissRequest = {},
        title = { Text(contact.name, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                LazyColumn(Modifier.heightIn(max = 260.dp)) {
                    items(
                        count = Outcomes.size,
                        key = OutcomeDialogKeyOf({ (it as Pair<*, *>).first!! }, Outcomes),
                        contentType = ContentTypeByIndex(OutcomeDialogDefaultContentType, Outcomes),
                    ) { index -> outcomeContent(this, index) }
                }
                if (chosenOutcome == "callback") {
                    TextButton(onClick = { pickDateTime(context, callbackAt) { callbackAt = it.toString() } }) {
                        Text(callbackAt?.let { "Callback: ${formatInstant(it)}" } ?: "Pick callback time")
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        note,
                        { note = it.take(500) },
                        Modifier.weight(1f),
                        label = ComposableSingletons.callNoteLabel,
                        placeholder = ComposableSingletons.callNotePlaceholder,
                    )
                    IconButton(
                        enabled = !detecting,
                        onClick = {
                            detecting = true
                            speechRecognizerLauncher.start { transcript ->
                                if (transcript.isNullOrBlank()) {
                                    detecting = false
                                    formError = "No voice note was heard. Choose the result manually."
                                    return@start
                                }
                                note = transcript
                                parsePostCallPhrase(transcript)?.let { parsed ->
                                    chosenOutcome = parsed.outcome
                                    parsed.callbackAt?.let { callbackAt = it }
                                }
                                scope.launch {
                                    try {
                                        val result = withContext(Dispatchers.IO) {
                                            api.classifyPostCallNote(contact, transcript, chosenOutcome, callbackAt)
                                        }
                                        suggestion = result
                                        // A confident reading is applied; an unsure one waits for the user.
                                        if (!result.requiresReview && result.outcome in Outcomes.map { it.first }) {
                                            chosenOutcome = result.outcome
                                            result.callbackAt?.let { callbackAt = it }
                                        }
                                    } catch (e: DialApiException) {
                                        formError = e.message
                                    } finally {
                                        detecting = false
                                    }
                                }
                            }
                        },
                    ) { Icon(Icons.Default.Mic, contentDescription = "Voice note") }
                }
                suggestion?.let { current ->
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                        Row(Modifier.padding(start = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(current.summary.ifBlank { current.outcome.replace('_', ' ') }, fontSize = 13.sp)
                                val item = Outcomes.firstOrNull { it.first == current.outcome }
                                if (current.requiresReview && item != null) {
                                    TextButton(onClick = OutcomeDialogUseSuggestion({ type ->
                                        selectOutcome(type)
                                        current.callbackAt?.let { callbackAt = it }
                                    }, item)) { Text("Use: ${item.second}") }
                                }
                            }
                            TextButton(onClick = { suggestion = null }, content = ComposableSingletons.dismissSuggestionLabel)
                        }
                    }
                }
                formError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !detecting,
                onClick = {
                    val outcome = chosenOutcome
                    if (outcome == null || (outcome == "callback" && callbackAt == null)) {
                        formError = if (outcome == null) "Choose how the call went." else "Pick a callback time."
                        return@TextButton
                    }
                    val at = callbackAt.takeIf { outcome == "callback" }
                    runApi {
                        withContext(Dispatchers.IO) {
                            api.logCall(
                                contact,
                                outcome,
                                callbackAt = at,
                                notes = note.trim(),
                                durationSeconds = target.completion?.durationSeconds,
                                calledAt = target.completion?.calledAt,
                            )
                        }
                        if (at != null) {
                            scheduleCallbackReminder(context, contact, at, note.trim())
                        } else {
                            DialReminderScheduler.cancel(context, callbackReminderId(contact))
                        }
                        onSaved(suggestion)
                    }
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onLater, content = ComposableSingletons.outcomeLaterLabel) },
    )
}

@Composable
private fun UpdateDialog(api: DialApi, onInstallDialUpdate: (File, DialAppUpdate) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var checkKey by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf(true) }
    var update by remember { mutableStateOf<DialAppUpdate?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(checkKey) {
        busy = true
        message = null
        try {
            update = withContext(Dispatchers.IO) { api.checkForUpdate(BuildConfig.VERSION_CODE) }
            if (update == null) message = "Dial ${BuildConfig.VERSION_NAME} is up to date."
        } catch (e: DialApiException) {
            update = null
            message = e.message
        } finally {
            busy = false
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons.updatesTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (busy) Text("Please wait…")
                update?.let { Text("Version ${it.versionName} is available.") }
                message?.let { Text(it) }
            }
        },
        confirmButton = {
            val available = update
            if (available != null) {
                Button(
                    enabled = !busy,
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                val file = withContext(Dispatchers.IO) {
                                    api.downloadUpdate(available, File(File(context.cacheDir, "updates"), "Dial-${available.versionCode}.apk"))
                                }
                                onInstallDialUpdate(file, available)
                            } catch (e: DialApiException) {
                                message = e.message
                            } finally {
                                busy = false
                            }
                        }
                    },
                    content = ComposableSingletons.downloadAndInstallLabel,
                )
            } else {
                TextButton(onClick = { checkKey++ }, enabled = !busy, content = ComposableSingletons.checkAgainLabel)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.closeUpdatesLabel) },
    )
}

@Composable
private fun ContactsTab(resumeSequence: Int, onCall: (String) -> Unit, onMessage: (String, String?) -> Unit) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var contacts by remember { mutableStateOf(emptyList<PhoneContact>()) }
    var grantSequence by remember { mutableIntStateOf(0) }
    val hasPermission = remember(resumeSequence, grantSequence) { granted(context, Manifest.permission.READ_CONTACTS) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { grantSequence++ }
    LaunchedEffect(query, hasPermission, resumeSequence) {
        contacts = if (hasPermission) withContext(Dispatchers.IO) { PhoneContactsRepository(context).loadContacts(query) } else emptyList()
    }
    ContactsScreen(contacts, query, { query = it }, hasPermission, { permission.launch(Manifest.permission.READ_CONTACTS) }, onCall, onMessage)
}

@Composable
private fun SearchTab(resumeSequence: Int, onCall: (String) -> Unit, onMessage: (String, String?) -> Unit) {
    val context = LocalContext.current
    var query by remember { mutableStateOf("") }
    var contacts by remember { mutableStateOf(emptyList<PhoneContact>()) }
    var calls by remember { mutableStateOf(emptyList<DeviceCallEntry>()) }
    val hasContacts = remember(resumeSequence) { granted(context, Manifest.permission.READ_CONTACTS) }
    val hasCallLog = remember(resumeSequence) { granted(context, Manifest.permission.READ_CALL_LOG) }
    LaunchedEffect(hasContacts, hasCallLog, resumeSequence) {
        withContext(Dispatchers.IO) {
            contacts = if (hasContacts) PhoneContactsRepository(context).loadContacts() else emptyList()
            calls = if (hasCallLog) CallHistoryRepository(context).loadCalls(CallFilter.ALL, limit = 200) else emptyList()
        }
    }
    DialSearchScreen(contacts, calls, query, { query = it }, hasContacts, hasCallLog, onCall, onMessage)
}

/** Shown on the phone tabs while Dial is not the phone app: asks for phone access, then the role. */
@Composable
private fun PhoneSetupCard(onRequestPhoneRole: () -> Unit) {
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { onRequestPhoneRole() }
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Make Dial your phone app to place and answer calls here.", Modifier.weight(1f), fontSize = 13.sp)
            TextButton(
                onClick = {
                    permissions.launch(
                        arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE),
                    )
                },
            ) { Text("Phone setup") }
        }
    }
}

@Composable
private fun RemindersTab(
    contacts: List<DialContact>,
    resumeSequence: Int,
    onRequestExactAlarm: () -> Unit,
    onSelect: (DialContact) -> Unit,
) {
    val context = LocalContext.current
    val manualReminders = remember { mutableStateOf(DialReminderScheduler.manualReminders(context)) }
    val editingId = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val reminderAt = remember { mutableStateOf<String?>(null) }
    val formError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(resumeSequence) { manualReminders.value = DialReminderScheduler.manualReminders(context) }
    val exactAllowed = remember(resumeSequence) { context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms() }
    val callbacks = contacts.filter { it.callbackAt != null }.sortedBy { it.callbackAt }
    val callbackContent = ContactItemContent(callbacks, onSelect)
    val reminderContent = RemindersItemContent(manualReminders.value, context, editingId, name, phone, reminderAt, formError, manualReminders)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!exactAllowed) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Reminders may arrive late until exact alarms are allowed.", Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = onRequestExactAlarm) { Text("Allow") }
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletons.nameFieldLabel, singleLine = true)
                OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = ComposableSingletons.phoneFieldLabel, singleLine = true)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { pickDateTime(context, reminderAt.value) { reminderAt.value = it.toString() } }, modifier = Modifier.weight(1f)) {
                        Text(reminderAt.value?.let(::formatInstant) ?: "Pick reminder time")
                    }
                    Button(
                        onClick = {
                            val at = reminderAt.value?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
                            formError.value = when {
                                phone.value.none(Char::isDigit) -> "Enter a phone number."
                                at == null || at <= System.currentTimeMillis() -> "Pick a time in the future."
                                else -> null
                            }
                            if (formError.value == null && at != null) {
                                val id = editingId.value ?: (DialReminderScheduler.MANUAL_PREFIX + UUID.randomUUID())
                                DialReminderScheduler.scheduleManual(context, DialManualReminder(id, name.value.trim(), phone.value.trim(), at))
                                manualReminders.value = DialReminderScheduler.manualReminders(context)
                                editingId.value = null
                                name.value = ""
                                phone.value = ""
                                reminderAt.value = null
                            }
                        },
                    ) { Text(if (editingId.value == null) "Add reminder" else "Save reminder") }
                    if (editingId.value != null) {
                        TextButton(
                            onClick = {
                                editingId.value = null
                                name.value = ""
                                phone.value = ""
                                reminderAt.value = null
                            },
                            content = ComposableSingletons.cancelReminderEditLabel,
                        )
                    }
                }
                formError.value?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }
        if (callbacks.isEmpty() && manualReminders.value.isEmpty()) {
            item(content = ComposableSingletons.noRemindersCard)
        }
        if (callbacks.isNotEmpty()) {
            item(content = ComposableSingletons.customerCallbacksHeader)
            items(callbacks.size, key = { "callback-" + callbacks[it].id }) { index -> callbackContent(this, index) }
        }
        if (manualReminders.value.isNotEmpty()) {
            item(content = ComposableSingletons.otherRemindersHeader)
            items(manualReminders.value.size, key = { manualReminders.value[it].id }) { index -> with(reminderContent) { invoke(index) } }
        }
    }
}

@Composable
internal fun ContactCard(contact: DialContact, onClick: () -> Unit, onCall: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFB)),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(contact.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    listOf(contact.phone, contact.company).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                Text(
                    contact.callbackAt?.let { "Callback ${formatInstant(it)}" } ?: contact.status.replace('_', ' '),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                )
            }
            IconButton(onClick = onCall, enabled = contact.phone.isNotBlank()) {
                Icon(Icons.Default.Call, contentDescription = "Call ${contact.name}", tint = Color(0xFF35B957))
            }
        }
    }
}

@Composable
internal fun EmptyCard(title: String, body: String) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFB))) {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontWeight = FontWeight.Bold)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
    }
}

/** "2026-12-16T10:30:00Z" → "16 Dec, 4:00 pm" in the phone's zone; text that is no instant stays as it is. */
internal fun formatInstant(value: String): String = runCatching {
    DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.forLanguageTag("en-IN"))
        .withZone(ZoneId.systemDefault())
        .format(Instant.parse(value))
}.getOrDefault(value)

/**
 * Places a call through onPlaceCall after matching the number against the workspace's customers
 * (digits only; a suffix match when the shorter one has at least 7 digits). Several matches ask
 * the user to pick one first; a single match opens that customer on the Calls tab.
 */
internal fun dialAppStartCall(
    onPlaceCall: (String) -> Unit,
    snapshot: MutableState<DialSnapshot>,
    leadMatchChoices: MutableState<List<DialContact>>,
    matchCallNumber: MutableState<String>,
    pendingCallNumber: MutableState<String>,
    pendingCallContact: MutableState<DialContact>,
    selectedContact: MutableState<DialContact>,
    tab: MutableState<DialTab>,
    showLeads: MutableState<Boolean>,
    number: String,
) {
    if (number.isBlank()) return
    val matches = snapshot.value.contacts.filter { samePhone(it.phone, number) }
    if (matches.size > 1) {
        matchCallNumber.value = number
        leadMatchChoices.value = matches
        return
    }
    val match = matches.firstOrNull()
    pendingCallNumber.value = number
    pendingCallContact.value = match ?: NoContact
    if (match != null) {
        selectedContact.value = match
        showLeads.value = true
        tab.value = DialTab.HOME
    }
    onPlaceCall(number)
}

/** Opens a conversation: loads its messages, marks it read and leaves any new-message draft. */
internal fun dialAppOpenThread(
    selectedThread: MutableState<SmsConversation?>,
    isNewMessage: MutableState<Boolean>,
    draftNumber: MutableState<String>,
    draftName: MutableState<String>,
    draftBody: MutableState<String>,
    smsRepository: SmsRepository,
    threadMessages: MutableState<List<SmsMessage>>,
    conversation: SmsConversation,
) {
    isNewMessage.value = false
    draftNumber.value = conversation.address
    draftName.value = conversation.contactName.orEmpty()
    draftBody.value = ""
    threadMessages.value = smsRepository.loadMessages(conversation.threadId)
    smsRepository.markThreadRead(conversation.threadId)
    selectedThread.value = conversation.copy(unreadCount = 0)
}

private fun samePhone(first: String, second: String): Boolean {
    val a = first.filter(Char::isDigit)
    val b = second.filter(Char::isDigit)
    return a.isNotBlank() && b.isNotBlank() &&
        (a == b || (minOf(a.length, b.length) >= 7 && (a.endsWith(b) || b.endsWith(a))))
}

private fun callbackReminderId(contact: DialContact) = "callback-${contact.id}"

private fun scheduleCallbackReminder(context: Context, contact: DialContact, at: String, note: String) {
    val atMillis = runCatching { Instant.parse(at).toEpochMilli() }.getOrNull() ?: return
    DialReminderScheduler.schedule(
        context,
        callbackReminderId(contact),
        atMillis,
        "Call back ${contact.name}",
        note.ifBlank { "It’s time to call ${contact.phone}." },
    )
}

private fun granted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** The platform's date picker, then its time picker; gives the chosen local time as an instant. */
private fun pickDateTime(context: Context, initial: String?, onPicked: (Instant) -> Unit) {
    val zone = ZoneId.systemDefault()
    val start = initial?.let { runCatching { Instant.parse(it).atZone(zone) }.getOrNull() }
        ?: ZonedDateTime.now(zone).plusHours(1).withMinute(0)
    DatePickerDialog(context, { _, year, month, day ->
        TimePickerDialog(context, { _, hour, minute ->
            onPicked(ZonedDateTime.of(year, month + 1, day, hour, minute, 0, 0, zone).toInstant())
        }, start.hour, start.minute, false).show()
    }, start.year, start.monthValue - 1, start.dayOfMonth).show()
}

private fun tabIcon(tab: DialTab): ImageVector = when (tab) {
    DialTab.HOME -> Icons.Default.Call
    DialTab.CONTACTS -> Icons.Default.Contacts
    DialTab.KEYPAD -> Icons.Default.Dialpad
    DialTab.SEARCH -> Icons.Default.Search
    DialTab.MESSAGES -> Icons.Default.Sms
    DialTab.REMINDERS -> Icons.Default.Notifications
}
