/*
 * Renders a person's name as medium-weight navy text with 14dp padding. The content is an
 * extension on ColumnScope, so it can only be called inside a column scope.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import obtaria.com.clock.app.ui.theme.HexaNavy

class PersonNameLabel(private val person: NamedItem) {
    @Composable
    fun ColumnScope.Content() {
        Text(person.name, modifier = Modifier.padding(14.dp), color = HexaNavy, fontWeight = FontWeight.Medium)
    }
}
