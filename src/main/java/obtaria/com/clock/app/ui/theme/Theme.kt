/*
 * Builds the app's Material 3 light theme and wraps content in it.
 */
package obtaria.com.clock.app.ui.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * A fixed palette, with errors in the clock-out red.
 */
private val LightColors = lightColorScheme(
    primary = HexaTeal,
    onPrimary = Color.White,
    secondary = HexaNavy,
    onSecondary = Color.White,
    background = HexaMint,
    onBackground = HexaNavy,
    surface = Color.White,
    onSurface = HexaNavy,
    onSurfaceVariant = HexaMuted,
    outline = HexaOutline,
    error = HexaClockOut,
)

/** The app's light theme; dynamicColor takes the wallpaper colours on Android 12 and later. */
@Composable
fun ObtaRiaClockAppTheme(dynamicColor: Boolean = false, content: @Composable () -> Unit) {
    // Wallpaper colours need both the flag and API 31 (S); otherwise, as by default, LightColors
    // is used.
    val colors = if (dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) dynamicLightColorScheme(LocalContext.current) else LightColors
    MaterialTheme(colorScheme = colors, content = content)
}
