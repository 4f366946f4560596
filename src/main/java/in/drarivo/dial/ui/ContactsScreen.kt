/*
 * Renders a contacts screen entirely from a list and callbacks that the caller supplies. A search
 * field reports its text through onQuery, and below it the screen shows a permission prompt, an
 * empty message or a scrolling list. The list puts favorites first, then groups the other contacts
 * under letter headings in sorted order, with an A–Z plus # rail on the right that scrolls to a
 * heading. The headerIndexes computation must match the order in which the LazyColumn emits items,
 * so any change to the item layout needs the same change there. Each row comes from ContactRow,
 * which passes the first phone number to the call or message callback.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import `in`.drarivo.dial.data.phone.PhoneContact
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ContactsScreen(
    contacts: List<PhoneContact>,
    query: String,
    onQuery: (String) -> Unit,
    hasPermission: Boolean,
    onRequestPermission: () -> Unit,
    onCall: (String) -> Unit,
    onMessage: (String, String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Contacts", fontSize = 27.sp, fontWeight = FontWeight.Bold)
                Text("Your phone contacts stay on this device", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
        // The field only reports edits through onQuery; nothing in this function filters contacts
        // by query, so the list is shown exactly as passed in.
        OutlinedTextField(query, onQuery, Modifier.fillMaxWidth(), placeholder = { Text("Search by name or number") }, leadingIcon = { Icon(Icons.Default.Search, null) }, singleLine = true, shape = RoundedCornerShape(14.dp))
        // Permission is checked before emptiness, so the prompt replaces the list even when
        // contacts is not empty.
        if (!hasPermission) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                Column(Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(9.dp)) {
                    Text("Allow contact access", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    Text("Dial reads names and phone numbers only to show your address book here. It does not upload them.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Button(onClick = onRequestPermission) { Text("Allow contacts") }
                }
            }
        } else if (contacts.isEmpty()) {
            Text("No contacts found.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            val favorites = contacts.filter { it.isFavorite }
            val regular = contacts.filterNot { it.isFavorite }
            // The key is the uppercased first character when it is a letter, otherwise "#"; an
            // empty displayName also lands in "#". Because '#' sorts before 'A', the "#" group is
            // listed first even though the rail shows it last. Non-Latin letters such as 'Ä' form
            // their own groups and sort after "Z".
            val groups = regular.groupBy { contact ->
                contact.displayName.firstOrNull()?.uppercaseChar()?.takeIf { it.isLetter() }?.toString() ?: "#"
            }.toSortedMap()
            val listState = rememberLazyListState()
            val scope = rememberCoroutineScope()
            // List position of each letter heading, after the favorites block
            val headerIndexes = remember(favorites, groups) {
                // Item positions are counted as one heading plus the contacts for each block. With
                // 2 favorites the cursor starts at 3; a group "A" of 4 gets index 3 and moves the
                // cursor to 8, so group "B" gets index 8.
                var cursor = if (favorites.isNotEmpty()) favorites.size + 1 else 0
                groups.mapValues { (_, list) ->
                    val index = cursor
                    cursor += list.size + 1
                    index
                }
            }
            Box(Modifier.fillMaxSize()) {
                // The end padding keeps rows clear of the letter rail, which is drawn over the
                // list inside the same Box.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(end = 24.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    if (favorites.isNotEmpty()) {
                        item(key = "favorite-heading", content = ComposableSingletonsContactsScreen.favoritesHeader)
                        // The "favorite-" and "contact-" prefixes keep item keys apart from the
                        // "letter-" heading keys. Ids must still be unique within each block,
                        // because LazyColumn does not accept duplicate keys.
                        items(favorites, key = { "favorite-${it.id}" }) { contact -> ContactRow(contact, onCall, onMessage) }
                    }
                    groups.forEach { (letter, group) ->
                        item(key = "letter-$letter") {
                            Text(
                                letter,
                                modifier = Modifier.padding(top = 9.dp, bottom = 4.dp),
                                color = Color(0xFF8B8E96),
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        items(group, key = { "contact-${it.id}" }) { contact -> ContactRow(contact, onCall, onMessage) }
                    }
                }
                Column(
                    Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    (('A'..'Z').map { it.toString() } + "#").forEach { letter ->
                        Text(
                            letter,
                            modifier = Modifier.clickable {
                                // Without a group for this letter, jump to the next one after it
                                val index = headerIndexes[letter] ?: headerIndexes.entries.firstOrNull { it.key >= letter }?.value
                                // animateScrollToItem suspends, so it runs in the scope remembered
                                // by this composition rather than inside the click handler.
                                if (index != null) scope.launch { listState.animateScrollToItem(index) }
                            }.padding(horizontal = 3.dp, vertical = 1.dp),
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one contact with an initial avatar, the name, the first phone number, and message and call
 * buttons.
 */
@Composable
private fun ContactRow(contact: PhoneContact, onCall: (String) -> Unit, onMessage: (String, String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(43.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape), contentAlignment = Alignment.Center) {
            // Locale.ROOT keeps the casing independent of the device language. An empty or blank
            // first character shows "?", unlike the grouping, which files such names under "#".
            Text(contact.displayName.take(1).uppercase(Locale.ROOT).ifBlank { "?" }, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(contact.displayName, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // Only the first number is shown, and a contact with no numbers shows an empty line.
            Text(contact.phoneNumbers.firstOrNull().orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
        // Both buttons are disabled when there are no numbers. When enabled, they act on the first
        // number only, and messaging also passes the display name.
        IconButton(onClick = { contact.phoneNumbers.firstOrNull()?.let { onMessage(it, contact.displayName) } }, enabled = contact.phoneNumbers.isNotEmpty()) {
            Icon(Icons.Default.Message, contentDescription = "Message ${contact.displayName}")
        }
        IconButton(onClick = { contact.phoneNumbers.firstOrNull()?.let(onCall) }, enabled = contact.phoneNumbers.isNotEmpty()) {
            Icon(Icons.Default.Call, contentDescription = "Call ${contact.displayName}")
        }
    }
}
