/*
 * Holds reusable composable lambdas for the dial pad: a 30dp call icon that needs a RowScope
 * receiver and a backspace icon with a fixed tint.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object ComposableSingletonsDialPadScreen {
  internal val callIcon: @Composable RowScope.() -> Unit = {
      Icon(
        imageVector = Icons.Default.Call,
        contentDescription = "Call",
        modifier = Modifier.size(30.dp)
      )
    }

  /**
   * The explicit tint overrides the inherited content colour, so the icon looks the same in every
   * theme.
   */
  internal val backspaceIcon: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Backspace,
        contentDescription = "Delete last digit",
        tint = Color(0xFF202124)
      )
    }
}
