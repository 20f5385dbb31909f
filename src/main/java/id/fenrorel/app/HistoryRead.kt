package id.fenrorel.app

import java.time.LocalDate

// A finished read: the accepted days by date and the issues found while reading.
internal data class HistoryRead(
    val days: Map<LocalDate, OwnDay>,
    val issues: List<String>,
)
