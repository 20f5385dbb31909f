/*
 * Builds a member summary from a server JSON response and rejects data for a member other than the
 * one given. parse reads the item from the response and checks the member id. It turns the balance
 * object into an ordered KspSaldo list, maps active loans to KspPinjamanAktif, and passes the va
 * array to KspVaList. A missing number or name falls back to "-", and a missing KYC status falls
 * back to "belum".
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * Ringkasan anggota.
 * Kunci [saldo] dibaca dinamis: kunci yang dikenal tampil sesuai peta label,
 * kunci lain diurutkan dan diberi label dari namanya. Nilai yang bukan bilangan
 * bulat dilewati.
 */
data class KspRingkas(
    val memberId: Long,
    val noAnggota: String,
    val nama: String,
    val saldo: List<KspSaldo>,
    val pinjaman: List<KspPinjamanAktif>,
    val kycStatus: String,
    val va: List<KspVa>,
    val serverTime: String?,
) {
    companion object {
        // Label tampil saldo. Kunci server di luar peta ini diberi label
        // "Saldo " + nama kunci.
        private val LABEL = linkedMapOf(
            "pokok" to "Simpanan pokok",
            "wajib" to "Simpanan wajib",
            "sukarela" to "Simpanan sukarela",
            "available" to "Saldo tersedia",
        )

        fun parse(j: JSONObject, member: Long): KspRingkas =
            j.kspbItem().let { item ->
                val m = item.getJSONObject("member")
                // Throws IllegalArgumentException when the payload's member id differs from the
                // member argument, so no summary is built for another session.
                require(m.int("id", 1L) == member) { "Data anggota tidak cocok dengan sesi." }
                val s = item.getJSONObject("saldo")
                val keys = s.keys().asSequence().toList()
                // Example: keys wajib, zakat_x, pokok and catatan give the order pokok, wajib
                // (LABEL order), then catatan, zakat_x (sorted). zakat_x is labelled "Saldo zakat
                // x".
                val known = LABEL.keys.filter { it in keys }
                val unknown = keys.filter { it !in LABEL.keys }.sorted()
                val saldo = (known + unknown).mapNotNull { k ->
                    val v = s.opt(k)
                    // Only whole-number values become balances. Doubles, strings and objects are
                    // dropped, so a string-valued catatan is skipped.
                    if (v is Int || v is Long) {
                        KspSaldo(
                            k,
                            LABEL[k] ?: "Saldo " + k.replace('_', ' '),
                            (v as Number).toLong(),
                        )
                    } else {
                        null
                    }
                }
                val loans = item.records("pinjaman_aktif").map { l ->
                    KspPinjamanAktif(
                        l.int("id", 1L),
                        l.int("pokok", 0L),
                        l.int("sisa_pokok", 0L),
                        l.intOrNull("angsuran_berikut"),
                        l.str("jatuh_tempo"),
                    )
                }
                KspRingkas(
                    m.int("id", 1L),
                    m.str("no_anggota") ?: "-",
                    m.str("nama") ?: "-",
                    saldo,
                    loans,
                    item.optJSONObject("kyc")?.str("status") ?: "belum",
                    KspVaList.items(item.optJSONArray("va")),
                    item.str("server_time"),
                )
            }
    }
}
