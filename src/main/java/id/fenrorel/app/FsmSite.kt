/*
 * Immutable site record. Coordinates and radius may be null, while address, city and the PIC
 * fields default to empty strings, and pinpointUrl defaults to null.
 */
package id.fenrorel.app

data class FsmSite(
    val id: Long, val code: String, val name: String,
    val propertyType: String,
    val lat: Double?, val lng: Double?,
    val radiusM: Int?,
    val address: String = "",
    val city: String = "",
    /** Nama PIC lapangan. */
    val picName: String = "",
    /** Nomor HP PIC lapangan. */
    val picPhone: String = "",
    val pinpointUrl: String? = null,
)
