/*
 * Holds reusable composable lambdas for the dial search screen: a search placeholder and icon, two
 * lazy list section headers, and message and call icons. Each lambda is created once as an object
 * val. The two headers share size, weight, spacing and theme colour, and differ only in their text
 * and top padding.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsDialSearchScreen {
  internal val searchPlaceholder: @Composable () -> Unit = {
      Text(
        text = "Search contacts and calls",
      )
    }

  internal val searchIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null
      )
    }

  /**
   * Top padding is 5dp here but 12dp in the recent calls header, which leaves a larger gap before
   * the second section.
   */
  internal val contactsHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "CONTACTS",
        modifier = Modifier.padding(top = 5.dp, bottom = 3.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
      )
    }

  internal val recentCallsHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "RECENT CALLS",
        modifier = Modifier.padding(top = 12.dp, bottom = 3.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
      )
    }

  /**
   * No tint is given, so the icon uses the inherited LocalContentColor, and its description is
   * read by accessibility services.
   */
  internal val messageIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Message,
        contentDescription = "Message"
      )
    }

  /**
   * The fixed tint keeps this icon's colour independent of the theme, unlike the message icon.
   */
  internal val callIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Call,
        contentDescription = "Call",
        tint = Color(0xFF35B957)
      )
    }
}
