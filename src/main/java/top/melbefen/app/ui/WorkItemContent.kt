/*
 * Renders one entry of a lazy works list as a WorkCard, keeping each work's open state in a shared
 * map keyed by work id.
 */
package top.melbefen.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import top.melbefen.app.data.Work

private class WorkItemContent(
    private val items: List<Work>,
    private val expanded: SnapshotStateMap<String, Boolean>,
    private val onOpenPdf: (Work, jump: Int?) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val work = items[index]
        val open = expanded[work.id] ?: false
        // A missing id counts as closed, so the first tap opens the card.
        val onToggle = remember(work) { { expanded[work.id] = !(expanded[work.id] ?: false) } }
        WorkCard(work, open, onToggle, onOpenPdf)
    }
}
