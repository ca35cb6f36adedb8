/*
 * Draws the task at the given index as a full-width white card with 16 dp rounded corners, whose
 * body comes from TaskCardContent. Tapping the card writes that task's id into selectedId.
 */
package obtaria.com.clock.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.TaskItem(
    tasks: List<WorkTask>,
    index: Int,
    selectedId: MutableState<Int?>,
    view: MutableState<String>
) {
    // index must lie within tasks, or this lookup throws.
    val task = tasks[index]
    Card(
        onClick = { selectedId.value = task.id },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        content = {
            TaskCardContent(task, view)
        }
    )
}
