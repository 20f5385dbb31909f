package id.fenrorel.app

/** One employee's pin on the team map, at the last point the server holds. */
data class TeamPin(val id: Long, val name: String, val lat: Double, val lng: Double, val color: Int)
