/*
 * Renders a phone keypad that keeps no state of its own: the caller owns the number and receives
 * each edit through onNumberChange, then passes the new string back in as number. Digit keys
 * append their label, and backspace removes the last character. Both paths build a new string from
 * the current number, so each press depends on the caller having stored the previous edit. The
 * call button only forwards to onCall, and the number must hold enough digits and callAvailable
 * must be true before it can be pressed.
 */
package `in`.drarivo.dial.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Redraws from its parameters alone, so a caller that ignores onNumberChange leaves the display
 * and every later edit based on the old number.
 */
@Composable
fun DialPadScreen(
    number: String,
    onNumberChange: (String) -> Unit,
    onCall: () -> Unit,
    callAvailable: Boolean,
) {
    // Each pair is the label that a key appends, then the caption printed under it. The "+" under
    // 0 is only a caption, so pressing 0 appends "0".
    val keys = listOf(
        listOf("1" to "", "2" to "ABC", "3" to "DEF"),
        listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
        listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
        listOf("*" to "", "0" to "+", "#" to ""),
    )
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Keypad", fontSize = 21.sp, fontWeight = FontWeight.Bold)
        }
        // The minimum height reserves room for the number even while it is blank, which keeps the
        // keypad from moving when the first digit appears.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 54.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (number.isNotBlank()) {
                Text(number, fontSize = 29.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, maxLines = 1)
            }
        }
        // The weight gives the key grid whatever height the header, number line and bottom row
        // leave over.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(top = 18.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            keys.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 3.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.Top,
                ) {
                    row.forEach { (digit, letters) ->
                        OutlinedButton(
                            onClick = { onNumberChange((number + digit).take(32)) },
                            modifier = Modifier
                                .padding(3.dp)
                                .size(72.dp),
                            shape = CircleShape,
                            border = BorderStroke(1.dp, Color(0xFFE2E2E2)),
                            contentPadding = PaddingValues(0.dp),
                            colors = ButtonDefaults.outlinedButtonColors(
                                containerColor = Color.White,
                                contentColor = Color.Black,
                            ),
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                                Text(digit, color = Color.Black, fontSize = 25.sp, fontWeight = FontWeight.SemiBold)
                                // Keys with an empty caption (1, * and #) draw only the digit.
                                if (letters.isNotBlank()) {
                                    Text(letters, color = Color.Black, fontSize = 9.sp, letterSpacing = 1.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This spacer and the weighted Box below split the leftover width equally, so the
            // fixed 70 dp call button stays centred while backspace sits at the right edge.
            Spacer(Modifier.weight(1f))
            // Only digits count, so * and # do not help enable the call. For example, "12#" has 2
            // digits and stays disabled, while "123" has 3 and enables the button if callAvailable
            // is true.
            val active = number.count { it.isDigit() } >= 3 && callAvailable
            Button(
                onClick = onCall,
                modifier = Modifier.size(70.dp),
                enabled = active,
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF35B957), contentColor = Color.White),
            ) {
                Icon(
                    Icons.Default.Call,
                    null,
                    tint = Color.White,
                    modifier = Modifier.size(32.dp),
                )
            }
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterEnd,
            ) {
                // Disabled on an empty number. Any last character is removed, whether it is a
                // digit, * or #.
                IconButton(
                    onClick = { onNumberChange(number.dropLast(1)) },
                    modifier = Modifier.size(54.dp),
                    enabled = number.isNotEmpty(),
                ) {
                    Icon(
                        Icons.Default.Backspace,
                        null,
                        tint = Color.Black,
                        modifier = Modifier.size(30.dp),
                    )
                }
            }
        }
    }
}
