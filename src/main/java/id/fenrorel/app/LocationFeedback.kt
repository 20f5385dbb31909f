/*
 * Turns a device fix into a title, a detail line and an allowed flag. It uses LocationRules for
 * the rejection code and for distances to configured places.
 */
package id.fenrorel.app

data class LocationFeedback(
    val title: String,
    val detail: String,
    val allowed: Boolean
) {
    companion object {
        fun from(
            rules: LocationRules,
            lat: Double,
            lng: Double,
            accuracy: Double,
            fresh: Boolean
        ): LocationFeedback {
            // A fix that is not fresh is refused before any rule is checked.
            if (!fresh) {
                return LocationFeedback(
                    "Memperbarui GPS…",
                    "Tunggu lokasi terbaru sebelum absen",
                    false
                )
            }
            val denial = rules.rejection(lat, lng, accuracy)
            val nearest = rules.places.map { place ->
                place to LocationRules.distance(lat, lng, place.lat, place.lng)
            }
            // Picks the closest place whose radius contains the point, otherwise the nearest place
            // overall. Example: A is 50 m away with radius 30, B is 80 m away with radius 100, so
            // B is chosen. The result is null only when there are no places.
            val matched = nearest
                .filter { (place, distance) -> distance <= place.radius }
                .minByOrNull { it.second }
                ?: nearest.minByOrNull { it.second }
            // A non-finite distance leaves meters null, and the title falls back to generic text.
            val meters = matched?.second?.takeIf { it.isFinite() }?.toInt()
            val title = meters?.let { "${it} m dari ${matched!!.first.name}" }
                ?: "Lokasi perangkat diterima"
            val zone = when (denial) {
                null -> matched?.first?.radius
                    ?.let { "Dalam radius ${it.toInt()} m" }
                    ?: "Bebas radius sesuai kebijakan"
                "OUTSIDE_OFFICE" -> "Di luar radius ${matched?.first?.radius?.toInt()} m"
                "GPS_INACCURATE" -> "Akurasi belum memenuhi ketentuan"
                else -> "Lokasi belum valid"
            }
            // Non-finite accuracy shows as 0. allowed is true only when there is no rejection.
            val signal = "GPS ±${accuracy.takeIf { it.isFinite() }?.toInt() ?: 0} m"
            return LocationFeedback(title, "$zone • $signal", denial == null)
        }
    }
}
