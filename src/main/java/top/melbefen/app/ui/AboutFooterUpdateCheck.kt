package top.melbefen.app.ui

import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.UpdateChecker

internal suspend fun checkForUpdate(
    onFoundNewVersion: (AppVersion) -> Unit,
    onNoUpdate: () -> Unit,
    onError: (String) -> Unit,
    onFinished: () -> Unit,
) {
    // A thrown failure goes to onError, so an error is not shown as the up-to-date hint.
    runCatching { UpdateChecker.check() }.fold(
        onSuccess = { result -> if (result != null) onFoundNewVersion(result) else onNoUpdate() },
        onFailure = { onError("检查失败：${it.message ?: "网络错误"}") },
    )
    onFinished()
}
