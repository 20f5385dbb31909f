/*
 * Holds one photo record as an immutable value; as a data class, equality compares id, url and at
 * together.
 */
package id.fenrorel.app

data class IspPhoto(val id: Long, val url: String, val at: String)
