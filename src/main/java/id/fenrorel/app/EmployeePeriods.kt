package id.fenrorel.app

import java.time.LocalDate
import java.time.YearMonth

/** Date helpers for months and periods. */
object EmployeePeriods {
    /** Lists the month's dates from the first day up to and including [through]. */
    fun days(month: YearMonth, through: LocalDate): List<LocalDate> =
        (1..month.lengthOfMonth()).map(month::atDay).filter { !it.isAfter(through) }

    /** Checks whether the slip's period overlaps the given month. */
    fun contains(slip: PayslipRecord, month: YearMonth): Boolean =
        !slip.to.isBefore(month.atDay(1)) && !slip.from.isAfter(month.atEndOfMonth())

    /** Returns the two dates ordered so the earlier one comes first. */
    fun range(a: LocalDate, b: LocalDate): Pair<LocalDate, LocalDate> =
        if (a <= b) a to b else b to a
}
