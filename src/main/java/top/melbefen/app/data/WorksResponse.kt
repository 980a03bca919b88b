/*
 * Response body with a work count and list; missing fields default to zero and empty.
 */
package top.melbefen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class WorksResponse(
    val count: Int = 0,
    val works: List<Work> = emptyList(),
)
