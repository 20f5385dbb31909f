/*
 * Immutable record of one entry; KspMutasiPage.parse builds these from JSON.
 */
package id.fenrorel.app

data class KspMutasiItem(val id: String, val waktu: String, val jenis: String, val akun: String, val jumlah: Long, val keterangan: String, val status: String)
