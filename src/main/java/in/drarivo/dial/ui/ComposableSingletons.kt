@file:Suppress("UnstableApiUsage", "UNCHECKED_CAST")

package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by DialApp.kt, created once and reused across recompositions.
internal object `ComposableSingletons$DialAppKt` {
  /**
   * Pattern for slot lambdas that receive a RowScope. The body runs unless changed, masked with
   * 0x11 (bits 0 and 4), equals exactly 16. For example, changed = 16 can skip, while changed = 17
   * or 0 runs the body. Bit 0 is also passed on its own as the second argument, so a set bit 0
   * makes the composer execute regardless. The scope parameter is never read.
   */
  internal val `lambda$_517570574` = composableLambdaInstance(-517570574, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Download and install")
    } else {
      // Taken only when shouldExecute returns false. skipToGroupEnd keeps the slots this group
      // already wrote, so the previous Text stays on screen without its body running again. Every
      // lambda in this object follows the same run-or-skip pattern.
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The second argument, false, makes the instance untracked. None of these bodies captures a
   * value, so the one instance held in this object serves every call site and never needs
   * updating.
   */
  internal val `lambda$425977247` = composableLambdaInstance(425977247, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Check again")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$679058784` = composableLambdaInstance(679058784, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Close")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * Lambdas without a receiver take only the composer and the changed flags. The mask therefore
   * narrows to 3 (bits 0 and 1) and the skip value to 2. This form is used for titles, field
   * labels and placeholders rather than row content.
   */
  internal val `lambda$_2129017051` = composableLambdaInstance(-2129017051, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Dial updates", fontWeight = FontWeight.Bold)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1299718397` = composableLambdaInstance(1299718397, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // MaterialTheme.colorScheme is read inside the body. The error colour therefore follows the
      // theme in effect where this lambda is composed, not where the instance was created.
      Text("Sign out", color = MaterialTheme.colorScheme.error)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1124596095` = composableLambdaInstance(1124596095, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Cancel")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1683479740` = composableLambdaInstance(-1683479740, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Sign out of Dial?")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$376442757` = composableLambdaInstance(376442757, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      // Secondary text uses onSurfaceVariant rather than the default content colour, so it reads
      // as explanation under the dialog title.
      Text(
        "You’ll need a new sign-in code the next time you open Dial.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1745255708` = composableLambdaInstance(1745255708, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Cancel")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_84622824` = composableLambdaInstance(-84622824, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Call")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_58477030` = composableLambdaInstance(-58477030, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Message")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_1335467880` = composableLambdaInstance(-1335467880, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Tap to send message")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_330308567` = composableLambdaInstance(-330308567, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Later")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1926669828` = composableLambdaInstance(1926669828, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Suggested customer message", fontWeight = FontWeight.Bold)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$508924062` = composableLambdaInstance(508924062, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Done")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$167245148` = composableLambdaInstance(167245148, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Later")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1378890935` = composableLambdaInstance(1378890935, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Set up Dial", fontWeight = FontWeight.Bold)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$249943318` = composableLambdaInstance(249943318, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Work email")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$734533361` = composableLambdaInstance(734533361, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("6-digit code")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$1830248782` = composableLambdaInstance(1830248782, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Change email")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$844577871` = composableLambdaInstance(844577871, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // The leading "‹" and the two spaces are literal text in the label, not an icon. Changing
      // them changes only the displayed string.
      Text("‹  Home")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$948108524` = composableLambdaInstance(948108524, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Search name or number")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_1581556372` = composableLambdaInstance(-1581556372, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Call")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_641259389` = composableLambdaInstance(-641259389, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("‹  Call list")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1608596912` = composableLambdaInstance(1608596912, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Edit")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1742679335` = composableLambdaInstance(1742679335, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("No callback")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$_20614300` = composableLambdaInstance(-20614300, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Call now")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1058397986` = composableLambdaInstance(1058397986, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Message")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1506034120` = composableLambdaInstance(1506034120, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Name (optional)")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_1531205249` = composableLambdaInstance(-1531205249, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Phone number")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_346720150` = composableLambdaInstance(-346720150, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Cancel")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  /**
   * The first argument is the key that identifies this lambda's group to the composer. Keys must
   * stay distinct across this object. Lambdas that show the same text, such as the several
   * "Cancel", "Later", "Call", "Edit" and "Message" entries, still keep separate keys and separate
   * instances.
   */
  internal val `lambda$_1326948746` = composableLambdaInstance(-1326948746, false) { scope: LazyItemScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // LazyItemScope lambdas are list item content, and this item appears when no reminders
      // exist. Both strings are passed positionally, so their order must match the order of
      // EmptyCard's parameters.
      EmptyCard(
        "No reminders scheduled",
        "Set a callback from a customer profile or add a reminder for any phone number.",
      )
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$1159777325` = composableLambdaInstance(1159777325, false) { scope: LazyItemScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Customer callbacks", fontWeight = FontWeight.Bold)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$_536246034` = composableLambdaInstance(-536246034, false) { scope: LazyItemScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // The 4 dp top padding separates this second section header from the items above it. The
      // "Customer callbacks" header has no padding because nothing precedes it in that section.
      Text("Other call reminders",
          modifier = Modifier.padding(top = 4.dp),
          fontWeight = FontWeight.Bold,)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$_83653223` = composableLambdaInstance(-83653223, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Edit")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1126288898` = composableLambdaInstance(1126288898, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // Same theme-dependent error colour as the sign-out label. It is resolved at composition
      // time, so a theme change recolours it on the next recomposition that runs this body.
      Text("Delete", color = MaterialTheme.colorScheme.error)
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1453054501` = composableLambdaInstance(1453054501, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      Text("Cancel")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1540523862` = composableLambdaInstance(1540523862, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Short call note")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_331337867` = composableLambdaInstance(-331337867, false) { composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
      Text("Example: Interested; asked us to call tomorrow at 10.")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function2<Composer, Int, Unit>

  internal val `lambda$_1470796183` = composableLambdaInstance(-1470796183, false) { scope: RowScope, composer: Composer, changed: Int ->
    if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
      // The whole button label is the single character "×". No text alternative is given here, so
      // any spoken description has to come from the caller's modifiers.
      Text("×")
    } else {
      composer.skipToGroupEnd()
    }
  } as Function3<RowScope, Composer, Int, Unit>
}
