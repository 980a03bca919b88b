package top.melbefen.app.data

import kotlinx.serialization.Serializable

/** version.json 中的最新版本。 */
@Serializable
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val notes: String? = null,
    val apkUrl: String,
)
