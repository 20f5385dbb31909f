/*
 * Names the company, dates and audits a schedule notification concerns, and decides whether it
 * targets a given user.
 */
package id.fenrorel.app

import java.time.LocalDate

data class ScheduleNotificationTarget(
    val companyId: Long,
    val dates: List<LocalDate>,
    val audits: List<Long>,
    val employeeId: Long?,
    val userId: Long?,
) {
    /**
     * Example: with userId null and employeeId 5, any positive user in the same company matches
     * when employee is 5.
     */
    fun isOwn(company: Long, user: Long, employee: Long): Boolean {
        if (company <= 0 || user <= 0 || companyId != company || (userId == null && employeeId == null)) return false
        if (userId != null && userId != user) return false
        if (employeeId != null && (employeeId != employee || employee <= 0)) return false
        return true
    }
}
