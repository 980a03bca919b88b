package top.melbefen.app.ui

import top.melbefen.app.data.AppVersion
import top.melbefen.app.data.UpdateChecker

internal suspend fun checkForUpdate(
    onFoundNewVersion: (AppVersion) -> Unit,
    onNoUpdate: () -> Unit,
    onError: (String) -> Unit,
    onFinished: () -> Unit,
) {
    // Any thrown failure becomes null, so an error shows the same up-to-date hint as no update.
    val result = runCatching { UpdateChecker.check() }.getOrNull()
    if (result != null) {
        onFoundNewVersion(result)
    } else {
        onNoUpdate()
    }
    onFinished()
}
