/*
 * Immutable record of one evidence item: id, kind, MIME type, size in bytes and URL.
 */
package id.fenrorel.app

data class FsmEvidenceItem(
    val id: Long,
    val kind: String,
    val mime: String,
    val sizeBytes: Long,
    val url: String,
)
