/*
 * Stateless completion callback whose invocation does nothing, shared as a single object.
 */
package id.fenrorel.app

internal object PickOvertimeVideoDone : () -> Unit {
    override fun invoke() {}
}
