/*
 * Holds one selectable location: its numeric id, display name and address.
 */
package id.fenrorel.app

internal data class AssignmentOption(val id: Long, val name: String, val address: String)
