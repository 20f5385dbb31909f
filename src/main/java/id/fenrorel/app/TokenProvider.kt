/*
 * Supplies the activity's stored token, read again on each call.
 */
package id.fenrorel.app

internal class TokenProvider(private val activity: MainActivity) : () -> String? { override fun invoke() = activity.store.token }
