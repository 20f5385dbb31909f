/*
 * An internal callback that does nothing when called.
 */
package id.fenrorel.app

internal val checkinGpsStopped: () -> Unit = {}
