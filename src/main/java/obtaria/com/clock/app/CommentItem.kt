/*
 * Shows the comment at the given index as author name in bold, body, then creation time in smaller
 * muted text, followed by an 8 dp gap; it runs inside a lazy list item.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import obtaria.com.clock.app.ui.theme.HexaMuted
import obtaria.com.clock.app.ui.theme.HexaNavy

@Composable
fun LazyItemScope.CommentItem(
    comments: List<TaskComment>,
    index: Int
) {
    // index must lie within comments, or this lookup throws.
    val comment = comments[index]
    Text(comment.userName, color = HexaNavy, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    Text(comment.body, color = HexaNavy)
    Text(comment.createdAt, color = HexaMuted, fontSize = 12.sp)
    Spacer(Modifier.height(8.dp))
}
