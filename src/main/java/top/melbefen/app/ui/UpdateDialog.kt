/*
 * Shows an update prompt built from an AppVersion. The title is the version name, and the body is
 * the release notes followed by a fixed install hint. The confirm button hands the APK URL to
 * whatever activity handles a VIEW intent, while the dismiss button and outside dismissal both
 * call onDismiss.
 */
package top.melbefen.app.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import top.melbefen.app.data.AppVersion

@Composable
fun UpdateDialog(version: AppVersion, onDismiss: () -> Unit) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(version.versionName) },
        text = {
            Text(
                buildString {
                    // Null, empty or whitespace-only notes are skipped, leaving only the hint.
                    // Otherwise a blank line separates the notes from the hint.
                    if (!version.notes.isNullOrBlank()) {
                        append(version.notes).append('\n').append('\n')
                    }
                    append("点「去下载」会用浏览器打开安装包，覆盖安装后阅读进度不会丢。")
                },
            )
        },
        confirmButton = {
            TextButton(onClick = {
                // The dialog closes only once a browser took the link; else it stays and says why.
                runCatching {
                    // startActivity throws when no activity can handle the URI, and runCatching
                    // routes that to the toast.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(version.apkUrl)))
                }.onSuccess { onDismiss() }
                    .onFailure { Toast.makeText(context, "无法打开下载链接", Toast.LENGTH_SHORT).show() }
            }) { Text("去下载") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("稍后") }
        },
    )
}
