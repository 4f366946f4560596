/*
 * Wraps composable content in Material 3 theming with one fixed light color scheme, so every
 * screen placed inside picks up these colors.
 */
package `in`.drarivo.dial.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only the listed roles are set here; every other color role keeps the lightColorScheme default.
 */
private val DialColors = lightColorScheme(
    primary = Color(0xFF155EEF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEAF1FF),
    secondary = Color(0xFF0C9B67),
    background = Color.White,
    surface = Color.White,
    onSurface = Color(0xFF101114),
    onSurfaceVariant = Color(0xFF666A73),
    error = Color(0xFFB42318),
    outline = Color(0xFFE1E3E7),
)

@Composable
fun DialTheme(content: @Composable () -> Unit) {
    // No typography or shapes are passed, so Material defaults apply for those.
    MaterialTheme(
        colorScheme = DialColors,
        content = content,
    )
}
