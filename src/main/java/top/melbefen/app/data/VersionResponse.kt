/*
 * Serializable reply carrying an optional latest app version.
 */
package top.melbefen.app.data

import kotlinx.serialization.Serializable

/**
 * A missing "latest" field decodes to null instead of failing.
 */
@Serializable
data class VersionResponse(val latest: AppVersion? = null)
