/*
 * Immutable page of tickets carrying its page number and a total count.
 */
package id.fenrorel.app

data class FsmPage(val items: List<FsmTicket>, val page: Int, val total: Int)
