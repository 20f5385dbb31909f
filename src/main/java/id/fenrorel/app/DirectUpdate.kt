package id.fenrorel.app

/** A newer APK named by the update manifest: [sha256] is lowercase hex; [signer] the SHA-256 of its certificate. */
data class DirectUpdate(
    val code: Long,
    val size: Long,
    val name: String,
    val notes: String,
    val mandatory: Boolean,
    val url: String,
    val packageName: String?,
    val signer: String?,
    val sha256: String,
)
