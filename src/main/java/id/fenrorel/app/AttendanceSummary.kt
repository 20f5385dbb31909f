package id.fenrorel.app

data class AttendanceSummary(
    val loaded: Int,
    val present: Int,
    val complete: Int,
    val leave: Int,
    val off: Int,
) {
    companion object {
        /**
         * One day can land in several counts; complete also needs checkin, so it never exceeds
         * present, and leave and off match on either field.
         */
        fun of(days: Collection<OwnDay>) = AttendanceSummary(
            loaded = days.size,
            present = days.count { it.checkin },
            complete = days.count { it.checkin && it.checkout },
            leave = days.count { it.serverStatus == "leave" || it.kind == "leave" },
            off = days.count { it.serverStatus == "off" || it.kind == "off" },
        )
    }
}
