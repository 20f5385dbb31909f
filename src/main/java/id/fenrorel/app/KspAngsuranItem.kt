/*
 * Holds one parsed instalment row with its money amounts and status.
 */
package id.fenrorel.app

data class KspAngsuranItem(
    val ke: Int,
    val jatuhTempo: String,
    val bayar: String?,
    val pokok: Long,
    val bunga: Long,
    val denda: Long,
    val status: String,
    val label: String,
)
