/*
 * A no-op callback for places that require a () -> Unit.
 */
package id.fenrorel.app

internal object AntreanKosong : () -> Unit { override fun invoke() {} }
