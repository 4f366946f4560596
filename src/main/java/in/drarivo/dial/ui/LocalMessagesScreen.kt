/*
 * Shows one of three views, chosen from selectedThread and isNewMessage: the searchable
 * conversation list, the messages of one thread, or a form for a new number. Conversations, and
 * the open thread's messages, are loaded from SmsRepository on the IO dispatcher inside a
 * LaunchedEffect. A broadcast receiver raises a counter that restarts that effect. The draft
 * number, name and body live in state owned by the caller, so they outlast this composable.
 * Sending goes through a confirmation dialog, then SmsRepository.send; the resulting thread is
 * found again and opened through onOpenThread.
 */
package `in`.drarivo.dial.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import `in`.drarivo.dial.data.phone.SmsConversation
import `in`.drarivo.dial.data.phone.SmsDeliveryState
import `in`.drarivo.dial.data.phone.SmsMessage
import `in`.drarivo.dial.data.phone.SmsRepository
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Messages tab: conversations with a search, one thread, or a new message. Every send is
 * confirmed first; the lists reload when SmsRepository announces a change.
 */
@Composable
internal fun LocalMessagesScreen(
    smsRepository: SmsRepository,
    isDefaultSmsApp: Boolean,
    onRequestSmsRole: () -> Unit,
    selectedThread: MutableState<SmsConversation?>,
    isNewMessage: MutableState<Boolean>,
    draftNumber: MutableState<String>,
    draftName: MutableState<String>,
    draftBody: MutableState<String>,
    threadMessages: MutableState<List<SmsMessage>>,
    onOpenThread: (SmsConversation) -> Unit,
) {
    // The context is both the receiver's registration target and the DisposableEffect key, so a
    // new context means a fresh registration.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var conversations by remember { mutableStateOf(emptyList<SmsConversation>()) }
    // The value itself is never read for meaning; it only serves as a LaunchedEffect key, so each
    // increment forces a reload.
    var changeSequence by remember { mutableIntStateOf(0) }
    var confirmSend by remember { mutableStateOf(false) }
    // Holds the last send failure, and is cleared only by a successful send.
    var sendError by remember { mutableStateOf<String?>(null) }

    // Keyed on context. When the context changes, onDispose unregisters the old receiver before
    // the new one is added, so one composition never holds two receivers.
    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                changeSequence++
            }
        }
        // RECEIVER_NOT_EXPORTED lets only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(SmsRepository.ACTION_SMS_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        onDispose { context.unregisterReceiver(receiver) }
    }
    // Any change of key cancels the running load and starts over. For example, typing "a" then
    // "ab" quickly can cancel the query for "a" before it finishes.
    LaunchedEffect(query, changeSequence, isDefaultSmsApp) {
        conversations = withContext(Dispatchers.IO) { smsRepository.loadConversations(query) }
        // selectedThread is not a key, so opening a different thread does not rerun this effect by
        // itself. The thread's messages are reloaded here only when one of the three keys changes.
        selectedThread.value?.let { thread ->
            threadMessages.value = withContext(Dispatchers.IO) { smsRepository.loadMessages(thread.threadId) }
        }
    }

    // Read once per composition, so every mode check below sees the same thread.
    val thread = selectedThread.value
    Column(Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Shown in the thread and new-message views; clearing both flags returns to the list.
        if (thread != null || isNewMessage.value) {
            TextButton(
                onClick = {
                    selectedThread.value = null
                    isNewMessage.value = false
                },
                content = ComposableSingletonsLocalMessagesScreen.backToMessagesLabel,
            )
        }
        // List view: thread is null and no new message is being written.
        if (thread == null && !isNewMessage.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Messages", Modifier.weight(1f), fontSize = 27.sp, fontWeight = FontWeight.Bold)
                // Clears all three drafts, so text from an earlier thread or draft is not carried
                // into the new message.
                TextButton(
                    onClick = {
                        isNewMessage.value = true
                        draftNumber.value = ""
                        draftName.value = ""
                        draftBody.value = ""
                    },
                    content = ComposableSingletonsLocalMessagesScreen.newMessageLabel,
                )
            }
            // The banner appears only while the app is not the default SMS app; its button calls
            // onRequestSmsRole.
            if (!isDefaultSmsApp) {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("Make Dial your SMS app to read and send texts here.", Modifier.weight(1f), fontSize = 13.sp)
                        TextButton(onClick = onRequestSmsRole, content = ComposableSingletonsLocalMessagesScreen.setUpMessagesLabel)
                    }
                }
            }
            // Each edit changes query, a LaunchedEffect key, so every keystroke starts a new
            // conversation load.
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                placeholder = ComposableSingletonsLocalMessagesScreen.searchMessagesPlaceholder,
                leadingIcon = ComposableSingletonsLocalMessagesScreen.searchIcon,
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
            )
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by threadId keeps each row's identity across reloads. LazyColumn
                // rejects duplicate keys, so threadIds must be unique.
                items(conversations, key = { it.threadId }) { conversation ->
                    ConversationRow(conversation) { onOpenThread(conversation) }
                }
            }
            // Leaves the Column early, so the thread and compose views below are never drawn
            // together with the list.
            return@Column
        }
        if (thread != null) {
            // Falls back to the raw address when contactName is null.
            Text(thread.contactName ?: thread.address, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            // weight(1f) gives the message list all leftover height, which pushes the body field
            // and button to the bottom.
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(threadMessages.value, key = { it.id }) { message -> MessageBubble(message) }
            }
        } else {
            // Shown only when a name is set; the name cannot be edited here.
            if (draftName.value.isNotBlank()) Text(draftName.value, fontSize = 21.sp, fontWeight = FontWeight.Bold)
            // Input is cut to 64 characters. In the thread view this field is hidden, so sending
            // uses whatever draftNumber already holds.
            OutlinedTextField(
                draftNumber.value,
                { draftNumber.value = it.take(64) },
                Modifier.fillMaxWidth(),
                label = ComposableSingletonsLocalMessagesScreen.mobileNumberLabel,
                singleLine = true,
            )
            // An empty weighted Box fills the space that the message list fills in the thread
            // view, so the layout matches.
            Box(Modifier.weight(1f))
        }
        // Input is cut to 2,000 characters; any longer paste loses its tail.
        OutlinedTextField(
            draftBody.value,
            { draftBody.value = it.take(2_000) },
            Modifier.fillMaxWidth(),
            label = ComposableSingletonsLocalMessagesScreen.textMessageLabel,
        )
        sendError?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // Enabled only when the number has at least one digit and the body is not blank. For
        // example, "+" or "abc" as the number keeps the button disabled.
        Button(
            onClick = { confirmSend = true },
            enabled = draftNumber.value.any(Char::isDigit) && draftBody.value.isNotBlank(),
            content = ComposableSingletonsLocalMessagesScreen.reviewAndSendLabel,
        )
    }

    if (confirmSend) {
        // The dialog shows the untrimmed text; trimming happens only when Send is tapped.
        AlertDialog(
            onDismissRequest = { confirmSend = false },
            title = ComposableSingletonsLocalMessagesScreen.confirmSendTitle,
            text = { Text("To ${draftNumber.value}:\n${draftBody.value}") },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmSend = false
                        val address = draftNumber.value.trim()
                        val body = draftBody.value.trim()
                        scope.launch {
                            // The address and body were captured before launch, so edits made
                            // while the send runs do not change what is sent.
                            try {
                                // Runs on the IO dispatcher; the thread id it returns is used
                                // below to find the conversation.
                                val threadId = withContext(Dispatchers.IO) { smsRepository.send(address, body) }
                                sendError = null
                                // The error and body are cleared only after success, so a failed
                                // send keeps the draft for another try.
                                draftBody.value = ""
                                // Loads with no search text, so the sent thread is found even if
                                // the list is filtered.
                                val sent = withContext(Dispatchers.IO) { smsRepository.loadConversations() }
                                    .firstOrNull { it.threadId == threadId }
                                // If no conversation matches the id, the screen stays where it is.
                                if (sent != null) onOpenThread(sent)
                            } catch (e: Exception) {
                                // A null exception message falls back to a fixed text.
                                sendError = e.message ?: "The message could not be sent."
                            }
                        }
                    },
                    content = ComposableSingletonsLocalMessagesScreen.sendLabel,
                )
            },
            dismissButton = { TextButton(onClick = { confirmSend = false }, content = ComposableSingletonsLocalMessagesScreen.cancelSendLabel) },
        )
    }
}

/**
 * One conversation as a clickable card, with the name or address and snippet on the left and the
 * time and unread count on the right.
 */
@Composable
private fun ConversationRow(conversation: SmsConversation, onClick: () -> Unit) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFB)),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Unread threads use bold, read ones semibold, so they stay emphasized but stand
                // apart.
                Text(
                    conversation.contactName ?: conversation.address,
                    fontWeight = if (conversation.unreadCount > 0) FontWeight.Bold else FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(conversation.snippet, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
            }
            Column(horizontalAlignment = Alignment.End) {
                // formatInstant receives the ISO-8601 UTC text of the epoch time; for example, 0
                // ms gives "1970-01-01T00:00:00Z".
                Text(formatInstant(Instant.ofEpochMilli(conversation.dateMillis).toString()), fontSize = 11.sp)
                // The "new" label appears only for a count above zero.
                if (conversation.unreadCount > 0) {
                    Text("${conversation.unreadCount} new", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp)
                }
            }
        }
    }
}

/**
 * Incoming messages sit at the start in a fixed grey; outgoing ones sit at the end in
 * primaryContainer. Width is capped at 280 dp.
 */
@Composable
private fun MessageBubble(message: SmsMessage) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isIncoming) Alignment.CenterStart else Alignment.CenterEnd) {
        Column(
            Modifier
                .widthIn(max = 280.dp)
                .background(
                    if (message.isIncoming) Color(0xFFF0F1F3) else MaterialTheme.colorScheme.primaryContainer,
                    RoundedCornerShape(14.dp),
                )
                .padding(10.dp),
        ) {
            Text(message.body)
            // The suffix is added to the timestamp line. RECEIVED adds nothing, so incoming
            // messages show only the time.
            val state = when (message.deliveryState) {
                SmsDeliveryState.RECEIVED -> ""
                SmsDeliveryState.QUEUED -> " · Sending…"
                SmsDeliveryState.SENT -> " · Sent"
                SmsDeliveryState.FAILED -> " · Not sent"
            }
            // Only FAILED uses the error color; every other state uses onSurfaceVariant.
            Text(
                formatInstant(Instant.ofEpochMilli(message.dateMillis).toString()) + state,
                color = if (message.deliveryState == SmsDeliveryState.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
    }
}
