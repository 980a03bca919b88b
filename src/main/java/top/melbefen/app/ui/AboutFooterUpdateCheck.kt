package top.melbefen.app.ui

import androidx.compose.runtime.MutableState
import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.UpdateChecker

internal suspend fun aboutFooterUpdateCheck(
    update: MutableState<AppVersion?>,
    hint: MutableState<String?>,
    checking: MutableState<Boolean>,
) {
    // Any thrown failure becomes null, so an error shows the same up-to-date hint as no update.
    val result = runCatching { UpdateChecker.check() }.getOrNull()
    if (result != null) {
        update.value = result
    } else {
        hint.value = "已是最新版本"
    }
    checking.value = false
}
