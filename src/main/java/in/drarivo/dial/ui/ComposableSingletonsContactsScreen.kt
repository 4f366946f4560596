/*
 * Holds ready-made composable lambdas for the contacts screen: a search placeholder, a search
 * icon, a label needing a RowScope receiver, and a styled section header for lazy list items. Each
 * is a val on an object, so one lambda instance is created once and reused wherever it is passed.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsContactsScreen {
  /**
   * The Text sets no style, so it takes its look from the surrounding LocalTextStyle.
   */
  internal val searchContactsPlaceholder: @Composable () -> Unit = {
      Text(
        text = "Search contacts",
      )
    }

  /**
   * A null contentDescription marks the icon as decorative, so accessibility services skip it.
   */
  internal val searchIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = null
      )
    }

  internal val allowContactsLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Allow contacts",
      )
    }

  /**
   * The colour is read from MaterialTheme when it composes, so the header follows the active
   * theme.
   */
  internal val favoritesHeader: @Composable LazyItemScope.() -> Unit = {
      Text(
        text = "FAVORITES",
        modifier = Modifier.padding(top = 4.dp, bottom = 3.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.4.sp
      )
    }
}
