/*
 * Draws a label as navy text on a mint rounded surface. Compact lowers the font from 13 to 11 sp
 * and the side padding from 8 to 6 dp.
 */
package obtaria.com.clock.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaMint
import obtaria.com.clock.app.ui.theme.HexaNavy

/** A label in a small rounded chip; compact makes it smaller, for previews on cards. */
@Composable
fun TagChip(name: String, compact: Boolean = false) {
    Surface(shape = RoundedCornerShape(8.dp), color = HexaMint) {
        Text(
            name, color = HexaNavy, fontSize = if (compact) 11.sp else 13.sp,
            modifier = Modifier.padding(horizontal = if (compact) 6.dp else 8.dp, vertical = 2.dp),
        )
    }
}
