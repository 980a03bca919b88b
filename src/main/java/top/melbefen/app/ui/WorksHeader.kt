package top.melbefen.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The works list's header; [count] is the number of works loaded.
 */
@Composable
internal fun LazyItemScope.WorksListHeader(count: Int) {
    Column(modifier = Modifier.padding(bottom = 4.dp)) {
        Text("个人创作", color = MaterialTheme.colorScheme.primary, fontSize = 30.sp, fontWeight = FontWeight.Bold, fontFamily = AppFonts.serifZhBold, lineHeight = 34.sp)
        Spacer(Modifier.height(8.dp))
        Text("大学以前写的文章，以 PDF 原样保存。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // The count line and its spacer are left out while the list is empty, so no zero count
        // appears.
        if (count > 0) {
            Spacer(Modifier.height(4.dp))
            Text("共 $count 册", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
