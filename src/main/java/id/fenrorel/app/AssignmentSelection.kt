/*
 * Records the chosen location's id and name, and a source string.
 */
package id.fenrorel.app

internal data class AssignmentSelection(val locationId: Long, val name: String, val source: String)
