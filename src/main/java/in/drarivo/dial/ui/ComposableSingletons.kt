/*
 * Holds the fixed text pieces of the Dial screens (button labels, dialog titles, field labels,
 * placeholders, list headers and an empty-state card) as composable lambdas stored in vals on one
 * object. Each lambda is built once when the object is first used, and the same instance is handed
 * to a composable slot on every recomposition. The receiver type of each val matches the slot it
 * fills. RowScope fits button content, LazyItemScope fits a lazy list item, and no receiver fits
 * title, label and placeholder slots. None of them take parameters, so the text is fixed. Anything
 * that varies must be built at the call site.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by DialApp.kt, created once and reused across recompositions.
internal object ComposableSingletons {
  /**
   * RowScope is the receiver of Material 3 button content slots, so this and the other RowScope
   * labels can be passed straight in as a button's content.
   */
  internal val downloadAndInstallLabel: @Composable RowScope.() -> Unit = {
      Text("Download and install")
  }

  internal val checkAgainLabel: @Composable RowScope.() -> Unit = {
      Text("Check again")
  }

  internal val closeUpdatesLabel: @Composable RowScope.() -> Unit = {
      Text("Close")
  }

  /**
   * A plain composable with no receiver, for slots such as a dialog title. Its bold weight sets it
   * apart from the body text.
   */
  internal val updatesTitle: @Composable () -> Unit = {
      Text("Dial updates", fontWeight = FontWeight.Bold)
  }

  /**
   * The error color is read from the current MaterialTheme each time this runs, so it follows
   * light or dark color schemes and marks the action as destructive.
   */
  internal val signOutLabel: @Composable RowScope.() -> Unit = {
      Text("Sign out", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelSignOutLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val signOutTitle: @Composable () -> Unit = {
      Text("Sign out of Dial?")
  }

  /**
   * The onSurfaceVariant color gives this explanatory text lower emphasis than the dialog title
   * next to it.
   */
  internal val signOutText: @Composable () -> Unit = {
      Text(
        "You’ll need a new sign-in code the next time you open Dial.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  internal val cancelLeadMatchLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val callLeadMatchLabel: @Composable RowScope.() -> Unit = {
      Text("Call")
  }

  internal val messageLeadMatchLabel: @Composable RowScope.() -> Unit = {
      Text("Message")
  }

  internal val tapToSendMessageLabel: @Composable RowScope.() -> Unit = {
      Text("Tap to send message")
  }

  internal val outcomeLaterLabel: @Composable RowScope.() -> Unit = {
      Text("Later")
  }

  internal val suggestedMessageTitle: @Composable () -> Unit = {
      Text("Suggested customer message", fontWeight = FontWeight.Bold)
  }

  internal val suggestedMessageDoneLabel: @Composable RowScope.() -> Unit = {
      Text("Done")
  }

  internal val suggestedMessageLaterLabel: @Composable RowScope.() -> Unit = {
      Text("Later")
  }

  internal val setUpDialTitle: @Composable () -> Unit = {
      Text("Set up Dial", fontWeight = FontWeight.Bold)
  }

  internal val workEmailLabel: @Composable () -> Unit = {
      Text("Work email")
  }

  internal val signInCodeLabel: @Composable () -> Unit = {
      Text("6-digit code")
  }

  internal val changeEmailLabel: @Composable RowScope.() -> Unit = {
      Text("Change email")
  }

  /**
   * The "‹" glyph and the two spaces are part of the label string, so the back arrow is text, not
   * an icon.
   */
  internal val backToHomeLabel: @Composable RowScope.() -> Unit = {
      Text("‹  Home")
  }

  internal val searchCustomersPlaceholder: @Composable () -> Unit = {
      Text("Search name or number")
  }

  internal val callNewContactLabel: @Composable RowScope.() -> Unit = {
      Text("Call")
  }

  internal val backToCallListLabel: @Composable RowScope.() -> Unit = {
      Text("‹  Call list")
  }

  internal val editCallbackLabel: @Composable RowScope.() -> Unit = {
      Text("Edit")
  }

  internal val noCallbackLabel: @Composable RowScope.() -> Unit = {
      Text("No callback")
  }

  internal val callNowLabel: @Composable RowScope.() -> Unit = {
      Text("Call now")
  }

  internal val messageCustomerLabel: @Composable RowScope.() -> Unit = {
      Text("Message")
  }

  internal val nameFieldLabel: @Composable () -> Unit = {
      Text("Name (optional)")
  }

  internal val phoneFieldLabel: @Composable () -> Unit = {
      Text("Phone number")
  }

  internal val cancelNewContactLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  /**
   * Its LazyItemScope receiver means it can be passed as the content of a single lazy list item.
   * It passes two fixed strings to EmptyCard.
   */
  internal val noRemindersCard: @Composable LazyItemScope.() -> Unit = {
      EmptyCard(
        "No reminders scheduled",
        "Set a callback from a customer profile or add a reminder for any phone number.",
      )
  }

  /**
   * A section header meant as a lazy list item. It has no padding, unlike the header below.
   */
  internal val customerCallbacksHeader: @Composable LazyItemScope.() -> Unit = {
      Text("Customer callbacks", fontWeight = FontWeight.Bold)
  }

  /**
   * The 4.dp top padding adds space between this header and the items above it in the same list.
   */
  internal val otherRemindersHeader: @Composable LazyItemScope.() -> Unit = {
      Text("Other call reminders",
          modifier = Modifier.padding(top = 4.dp),
          fontWeight = FontWeight.Bold,)
  }

  internal val editReminderLabel: @Composable RowScope.() -> Unit = {
      Text("Edit")
  }

  /**
   * Like the sign-out label, it uses the theme's error color to flag a destructive action.
   */
  internal val deleteReminderLabel: @Composable RowScope.() -> Unit = {
      Text("Delete", color = MaterialTheme.colorScheme.error)
  }

  internal val cancelReminderEditLabel: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val callNoteLabel: @Composable () -> Unit = {
      Text("Short call note")
  }

  internal val callNotePlaceholder: @Composable () -> Unit = {
      Text("Example: Interested; asked us to call tomorrow at 10.")
  }

  /**
   * A single multiplication-sign character acting as a compact dismiss button label.
   */
  internal val dismissSuggestionLabel: @Composable RowScope.() -> Unit = {
      Text("×")
  }
}
