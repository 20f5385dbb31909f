/*
 * Holds one extraction result, as built by KspDokumen.parse.
 */
package id.fenrorel.app

data class KspDokumenHasil(
    val ai: Boolean, val jenis: String, val yakin: Double,
    val data: Map<String, String>, val kolom: Map<String, String>, val peringatan: List<String>,
)
