/*
 * A date's location choice, its options and lock status.
 */
package id.fenrorel.app

internal data class AssignmentState(val date: String, val selected: AssignmentSelection?, val options: List<AssignmentOption>, val canChange: Boolean, val lockedReason: String?) {
	/**
	 * A null selection still passes the source check, but fewer than two options always block a
	 * change.
	 */
	fun allows(locationId: Long) = canChange && selected?.source != "schedule" && options.size > 1 && options.any { it.id == locationId }
}
