/*
 * A file-private callback that does nothing when called.
 */
package id.fenrorel.app

private val screensCheckinNoop: () -> Unit = {}
