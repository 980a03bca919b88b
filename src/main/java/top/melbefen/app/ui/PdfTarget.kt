/*
 * Names a work's PDF to open, with an optional page.
 */
package top.melbefen.app.ui

data class PdfTarget(
    val workId: String,
    val workTitle: String,
    val pdfUrl: String,
    val page: Int? = null,
)
