/*
 * Holds fixed composable lambdas (labels, icons, placeholders and a title) as object properties,
 * so each one is built once and every reader gets the same instance. Lambdas with a RowScope
 * receiver fit slots whose content is laid out in a Row, such as Material button content; the
 * others fit receiver-less slots like placeholders, icons or titles.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static content slots shared by the local messages screen.
object ComposableSingletonsLocalMessagesScreen {
    internal val setUpMessagesLabel: @Composable (RowScope.() -> Unit) = {
        Text("Set up Messages")
    }

    /**
     * The leading spaces in the text make the gap after the icon; the null content description
     * marks the icon as decorative, so the text is what accessibility services read.
     */
    internal val backToMessagesLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.ArrowBack, null)
        Text("  Messages")
    }

    internal val searchMessagesPlaceholder: @Composable () -> Unit = {
        Text("Search messages")
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }

    internal val mobileNumberLabel: @Composable () -> Unit = {
        Text("Mobile number")
    }

    internal val textMessageLabel: @Composable () -> Unit = {
        Text("Text message")
    }

    /**
     * Here the icon comes after the text, so the gap comes from start padding on the icon rather
     * than from spaces in the string.
     */
    internal val reviewAndSendLabel: @Composable (RowScope.() -> Unit) = {
        Text("Review & send")
        Icon(Icons.Default.Send, null, Modifier.padding(start = 7.dp))
    }

    /**
     * As with the back label, the two leading spaces separate the icon from the text.
     */
    internal val newMessageLabel: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Default.Add, null)
        Text("  New")
    }

    internal val sendLabel: @Composable (RowScope.() -> Unit) = {
        Text("Send")
    }

    internal val cancelSendLabel: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    internal val confirmSendTitle: @Composable () -> Unit = {
        Text("Send this text message?")
    }
}
