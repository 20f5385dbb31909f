/*
 * Describes one action with its key, label, enabled flag and optional reason.
 */
package id.fenrorel.app

data class IspAction(val key: String, val label: String, val enabled: Boolean, val reason: String?)
