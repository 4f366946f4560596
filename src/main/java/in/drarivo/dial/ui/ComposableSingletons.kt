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
  internal val `lambda$_517570574`: @Composable RowScope.() -> Unit = {
      Text("Download and install")
  }

  internal val `lambda$425977247`: @Composable RowScope.() -> Unit = {
      Text("Check again")
  }

  internal val `lambda$679058784`: @Composable RowScope.() -> Unit = {
      Text("Close")
  }

  internal val `lambda$_2129017051`: @Composable () -> Unit = {
      Text("Dial updates", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$1299718397`: @Composable RowScope.() -> Unit = {
      // MaterialTheme.colorScheme is read inside the body. The error colour therefore follows the
      // theme in effect where this lambda is composed, not where the instance was created.
      Text("Sign out", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1124596095`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val `lambda$_1683479740`: @Composable () -> Unit = {
      Text("Sign out of Dial?")
  }

  internal val `lambda$376442757`: @Composable () -> Unit = {
      // Secondary text uses onSurfaceVariant rather than the default content colour, so it reads
      // as explanation under the dialog title.
      Text(
        "You’ll need a new sign-in code the next time you open Dial.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  internal val `lambda$1745255708`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val `lambda$_84622824`: @Composable RowScope.() -> Unit = {
      Text("Call")
  }

  internal val `lambda$_58477030`: @Composable RowScope.() -> Unit = {
      Text("Message")
  }

  internal val `lambda$_1335467880`: @Composable RowScope.() -> Unit = {
      Text("Tap to send message")
  }

  internal val `lambda$_330308567`: @Composable RowScope.() -> Unit = {
      Text("Later")
  }

  internal val `lambda$1926669828`: @Composable () -> Unit = {
      Text("Suggested customer message", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$508924062`: @Composable RowScope.() -> Unit = {
      Text("Done")
  }

  internal val `lambda$167245148`: @Composable RowScope.() -> Unit = {
      Text("Later")
  }

  internal val `lambda$1378890935`: @Composable () -> Unit = {
      Text("Set up Dial", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$249943318`: @Composable () -> Unit = {
      Text("Work email")
  }

  internal val `lambda$734533361`: @Composable () -> Unit = {
      Text("6-digit code")
  }

  internal val `lambda$1830248782`: @Composable RowScope.() -> Unit = {
      Text("Change email")
  }

  internal val `lambda$844577871`: @Composable RowScope.() -> Unit = {
      // The leading "‹" and the two spaces are literal text in the label, not an icon. Changing
      // them changes only the displayed string.
      Text("‹  Home")
  }

  internal val `lambda$948108524`: @Composable () -> Unit = {
      Text("Search name or number")
  }

  internal val `lambda$_1581556372`: @Composable RowScope.() -> Unit = {
      Text("Call")
  }

  internal val `lambda$_641259389`: @Composable RowScope.() -> Unit = {
      Text("‹  Call list")
  }

  internal val `lambda$1608596912`: @Composable RowScope.() -> Unit = {
      Text("Edit")
  }

  internal val `lambda$1742679335`: @Composable RowScope.() -> Unit = {
      Text("No callback")
  }

  internal val `lambda$_20614300`: @Composable RowScope.() -> Unit = {
      Text("Call now")
  }

  internal val `lambda$1058397986`: @Composable RowScope.() -> Unit = {
      Text("Message")
  }

  internal val `lambda$1506034120`: @Composable () -> Unit = {
      Text("Name (optional)")
  }

  internal val `lambda$_1531205249`: @Composable () -> Unit = {
      Text("Phone number")
  }

  internal val `lambda$_346720150`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val `lambda$_1326948746`: @Composable LazyItemScope.() -> Unit = {
      // LazyItemScope lambdas are list item content, and this item appears when no reminders
      // exist. Both strings are passed positionally, so their order must match the order of
      // EmptyCard's parameters.
      EmptyCard(
        "No reminders scheduled",
        "Set a callback from a customer profile or add a reminder for any phone number.",
      )
  }

  internal val `lambda$1159777325`: @Composable LazyItemScope.() -> Unit = {
      Text("Customer callbacks", fontWeight = FontWeight.Bold)
  }

  internal val `lambda$_536246034`: @Composable LazyItemScope.() -> Unit = {
      // The 4 dp top padding separates this second section header from the items above it. The
      // "Customer callbacks" header has no padding because nothing precedes it in that section.
      Text("Other call reminders",
          modifier = Modifier.padding(top = 4.dp),
          fontWeight = FontWeight.Bold,)
  }

  internal val `lambda$_83653223`: @Composable RowScope.() -> Unit = {
      Text("Edit")
  }

  internal val `lambda$1126288898`: @Composable RowScope.() -> Unit = {
      // Same theme-dependent error colour as the sign-out label. It is resolved at composition
      // time, so a theme change recolours it on the next recomposition that runs this body.
      Text("Delete", color = MaterialTheme.colorScheme.error)
  }

  internal val `lambda$1453054501`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val `lambda$1540523862`: @Composable () -> Unit = {
      Text("Short call note")
  }

  internal val `lambda$_331337867`: @Composable () -> Unit = {
      Text("Example: Interested; asked us to call tomorrow at 10.")
  }

  internal val `lambda$_1470796183`: @Composable RowScope.() -> Unit = {
      // The whole button label is the single character "×". No text alternative is given here, so
      // any spoken description has to come from the caller's modifiers.
      Text("×")
  }
}
