/*
 * Defines the app's fixed colours as ARGB constants for the theme and screens.
 */
package obtaria.com.clock.app.ui.theme

import androidx.compose.ui.graphics.Color

val HexaMint = Color(0xFFE8F6F3)
val HexaNavy = Color(0xFF13294B)
val HexaMuted = Color(0xFF5F6B7A)
val HexaTeal = Color(0xFF0F8B8D)
val HexaClockIn = Color(0xFF1E8E3E)
val HexaClockOut = Color(0xFFC62828)
val HexaOutline = Color(0xFFB8C4CE)
