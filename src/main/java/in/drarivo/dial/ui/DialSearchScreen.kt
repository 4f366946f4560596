/*
 * Renders a search screen that filters the phone's contacts and call-log entries by the typed
 * query and lists the matches with call and message buttons. DialSearchScreen holds no state of
 * its own: the caller owns the query text and the permission flags, receives each edit through
 * onQuery, and every recomposition runs both filters again. Each match is drawn by
 * SearchResultRow, and call-log rows take their detail text from callKind and formatSearchDate.
 * Call and message taps are passed on to the caller's callbacks.
 */
package `in`.drarivo.dial.ui

import android.provider.CallLog
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Message
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.drarivo.dial.data.phone.DeviceCallEntry
import `in`.drarivo.dial.data.phone.PhoneContact
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Shows one of four states, checked in order: no access to either source, a blank query, no
 * matches, or the result list. Both filters run on every recomposition over the full lists passed
 * in, with no caching.
 */
@Composable
fun DialSearchScreen(
    contacts: List<PhoneContact>,
    calls: List<DeviceCallEntry>,
    query: String,
    onQuery: (String) -> Unit,
    hasContactsPermission: Boolean,
    hasCallLogPermission: Boolean,
    onCall: (String) -> Unit,
    onMessage: (String, String?) -> Unit,
) {
    // Matches a case-insensitive substring of the name and all numbers joined with spaces, so
    // "kumar 98" finds a contact named "Ram Kumar" whose first number is "98 76". A blank query
    // gives an empty list rather than every contact.
    val matchedContacts = contacts.filter { contact ->
        query.isNotBlank() && (contact.displayName + " " + contact.phoneNumbers.joinToString(" ")).contains(query, ignoreCase = true)
    }
    // Same rule for call entries; a null cachedName becomes empty, so only the number can match.
    val matchedCalls = calls.filter { entry ->
        query.isNotBlank() && ((entry.cachedName.orEmpty()) + " " + entry.number).contains(query, ignoreCase = true)
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Search", fontSize = 27.sp, fontWeight = FontWeight.Bold)
        OutlinedTextField(
            value = query,
            onValueChange = onQuery,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search names, numbers, and call history") },
            leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
        )
        // Checked before the query, so with neither permission this hint shows even if the lists
        // passed in would match.
        if (!hasContactsPermission && !hasCallLogPermission) {
            Text(
                "Allow Contacts or Call history access in Phone setup to search this phone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else if (query.isBlank()) {
            Text("Search names, numbers, and recent calls.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (matchedContacts.isEmpty() && matchedCalls.isEmpty()) {
            Text("No matches found.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (matchedContacts.isNotEmpty()) {
                    // A heading item from ComposableSingletonsDialSearchScreen, added only when
                    // the section has rows.
                    item(content = ComposableSingletonsDialSearchScreen.contactsHeader)
                    // Keys carry a per-section prefix so a contact and a call with the same id
                    // stay distinct; a repeated id within one list would give duplicate keys,
                    // which LazyColumn rejects.
                    items(matchedContacts, key = { "search-contact-" + it.id }) { contact ->
                        val number = contact.phoneNumbers.firstOrNull().orEmpty()
                        SearchResultRow(
                            name = contact.displayName,
                            number = number,
                            detail = "Contact",
                            onCall = { if (number.isNotBlank()) onCall(number) },
                            onMessage = { if (number.isNotBlank()) onMessage(number, contact.displayName) },
                        )
                    }
                }
                if (matchedCalls.isNotEmpty()) {
                    item(content = ComposableSingletonsDialSearchScreen.recentCallsHeader)
                    items(matchedCalls, key = { "search-call-" + it.id }) { entry ->
                        SearchResultRow(
                            name = entry.cachedName?.takeIf { it.isNotBlank() } ?: entry.number,
                            number = entry.number,
                            detail = callKind(entry.type) + " · " + formatSearchDate(entry.dateMillis),
                            onCall = { onCall(entry.number) },
                            onMessage = { onMessage(entry.number, entry.cachedName) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one result card: a circular initial, up to three text lines, and message and call buttons
 * that are disabled while number is blank.
 */
@Composable
private fun SearchResultRow(
    name: String,
    number: String,
    detail: String,
    onCall: () -> Unit,
    onMessage: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFAFAFB)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .background(Color(0xFFF0F1F3), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // Uppercased first character of name; an empty name, or one that starts with
                // whitespace, shows "?".
                Text(name.take(1).uppercase().ifBlank { "?" }, color = Color.Black, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Each line has a fallback so that detail appears exactly once: with a number the
                // lines are name, number, detail; with a blank number they are name and detail. A
                // blank name is replaced by the number.
                Text(if (name.isBlank()) number else name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(
                    if (number.isBlank()) detail else number,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
                if (number.isNotBlank()) {
                    Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp, maxLines = 1)
                }
            }
            IconButton(onClick = onMessage, enabled = number.isNotBlank()) {
                Icon(Icons.AutoMirrored.Rounded.Message, contentDescription = "Message")
            }
            IconButton(onClick = onCall, enabled = number.isNotBlank()) {
                Icon(Icons.Rounded.Call, contentDescription = "Call")
            }
        }
    }
}

/**
 * Maps CallLog.Calls type codes to labels; any other code, such as voicemail or blocked, reads
 * "Call".
 */
private fun callKind(type: Int): String = when (type) {
    CallLog.Calls.INCOMING_TYPE -> "Incoming"
    CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
    CallLog.Calls.MISSED_TYPE -> "Missed"
    CallLog.Calls.REJECTED_TYPE -> "Declined"
    else -> "Call"
}

/**
 * Formats epoch milliseconds in the device's time zone with an English (India) locale as day,
 * short month and 12-hour time, with no year. Any exception yields an empty string so the row
 * still renders.
 */
private fun formatSearchDate(time: Long): String {
    return try {
        DateTimeFormatter.ofPattern("d MMM, h:mm a", Locale.forLanguageTag("en-IN"))
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(time))
    } catch (e: Throwable) {
        ""
    }
}
