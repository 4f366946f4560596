/*
 * Draws one list row per outcome pair: the first element is the type compared with chosenOutcome,
 * and the second is the label shown. Clicking the row or its radio button calls onOutcome with the
 * same pair, and both are disabled while detecting is true.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One selectable outcome row; rows are disabled while detection is running.
class OutcomeItemContent(
    private val items: List<Pair<String, String>>,
    private val detecting: Boolean,
    private val onOutcome: (Pair<String, String>) -> Unit,
    private val chosenOutcome: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this throws.
        val (type, label) = items[index]
        Row(
            Modifier.fillMaxWidth().clickable(enabled = !detecting) { onOutcome(type to label) }.padding(vertical = 1.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Selected only when chosenOutcome equals this type, so a null chosenOutcome leaves
            // every row unselected.
            RadioButton(selected = chosenOutcome == type, onClick = { onOutcome(type to label) }, enabled = !detecting)
            Text(label, fontSize = 14.sp)
        }
    }
}
