/*
 * Holds one VA entry as built by KspVaList.items, with loanId optional.
 */
package id.fenrorel.app

data class KspVa(val id: Long, val bank: String, val nomor: String, val tujuan: String,
                 val loanId: Long?, val status: String)
