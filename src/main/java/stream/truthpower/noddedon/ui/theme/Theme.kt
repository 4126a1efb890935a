/*
 * Wraps content in MaterialTheme with one of two fixed colour schemes. The dark scheme is used
 * when darkTheme is true, which by default follows the system setting; otherwise the light scheme
 * is used. Only primary, secondary and tertiary are set, and every other role keeps the Material 3
 * default for that scheme.
 */
package stream.truthpower.noddedon.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The project's colours (res/values/colors.xml) as Compose colour schemes.
private val LightColors = lightColorScheme(
    primary = Color(0xFF6200EE),
    secondary = Color(0xFF018786),
    tertiary = Color(0xFF3700B3),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFFBB86FC),
    secondary = Color(0xFF03DAC5),
    tertiary = Color(0xFF3700B3),
)

@Composable
fun NoddedOnTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
