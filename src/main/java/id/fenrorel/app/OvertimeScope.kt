package id.fenrorel.app

/** Identity of an overtime form view; results are accepted only for an equal scope while alive. */
data class OvertimeScope(
    val session: Int,
    val view: Int,
    val company: Long,
    val user: Long,
    val token: String?,
) {
    /**
     * Equality covers all five fields, so a changed token also rejects a result.
     */
    fun accepts(other: OvertimeScope, alive: Boolean): Boolean =
        alive && this == other
}
