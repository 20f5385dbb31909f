package id.fenrorel.app

/** One location reading; [isMock] marks a reading flagged as mock. */
data class IspFix(
    val lat: Double,
    val lng: Double,
    val accuracy: Double,
    val capturedAtUtc: String,
    val isMock: Boolean,
    val provider: String,
)
