/*
 * No-op callback, identical in behaviour to FsmStopCallback.
 */
package id.fenrorel.app

internal object FsmStopGpsCallback : () -> Unit {
    override fun invoke() {}
}
