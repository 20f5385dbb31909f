package id.fenrorel.app

/** Titik target + data pengecekan lokasi. */
data class IspLocation(
    val lat: Double?, val lng: Double?, val radiusM: Int, val maxAccuracyM: Int,
    val needsPoint: Boolean, val source: String, val navigateUrl: String?,
)
