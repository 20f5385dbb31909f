package id.fenrorel.app

object OvertimeDownloadLimit {
    // Fallback download limit in bytes.
    const val FALLBACK = 200L * 1024 * 1024
}
