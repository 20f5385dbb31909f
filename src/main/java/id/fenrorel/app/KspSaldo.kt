/*
 * One balance line: server key, display label, and whole amount.
 */
package id.fenrorel.app

data class KspSaldo(val key: String, val label: String, val amount: Long)
