/*
 * A single shared action whose invocation does nothing at all.
 */
package id.fenrorel.app

internal object NoOpAction : () -> Unit {
        override fun invoke() = Unit
    }
