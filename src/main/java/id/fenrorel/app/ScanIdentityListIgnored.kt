/*
 * List callback that discards each list it receives without effect.
 */
package id.fenrorel.app

internal object ScanIdentityListIgnored : (List<String>) -> Unit { override fun invoke(p: List<String>) = Unit }
