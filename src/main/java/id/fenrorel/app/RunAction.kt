/*
 * Wraps any lambda as an action that simply runs it when invoked.
 */
package id.fenrorel.app

internal class RunAction(private val run: () -> Unit) : () -> Unit {
            override fun invoke() {
                run()
            }
        }
