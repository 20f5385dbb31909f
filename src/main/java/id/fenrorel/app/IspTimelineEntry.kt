/*
 * Holds one timeline record as four non-null strings, compared by value.
 */
package id.fenrorel.app

data class IspTimelineEntry(val event: String, val note: String, val by: String, val at: String)
