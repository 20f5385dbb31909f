/*
 * Turns a server JSON answer into a loan amortization schedule: parse checks the answer flag, loan
 * id and grace mode, maps each schedule row, and fills missing totals from the rows. GRACE serves
 * both as the set of accepted grace modes and as their display labels.
 */
package id.fenrorel.app

import org.json.JSONObject

/**
 * Jadwal amortisasi pinjaman KSP yang dibaca dari jawaban server.
 *
 * Tenggang (`grace_mode`/`grace_periods`): "tanpa", "bunga_saja" atau
 * "pokok_saja"; baris jadwal memakai fase "normal" atau "tenggang".
 */
data class KspAmortisasi(
    val loanId: Long,
    val metode: String,
    /** "tanpa" | "bunga_saja" | "pokok_saja". */
    val graceMode: String,
    val gracePeriods: Int,
    val baris: List<Baris>,
    val totalPokok: Long,
    val totalBunga: Long,
    /** Total yang sudah dibayar. */
    val totalDibayar: Long,
) {
    /**
     * One schedule row; parse replaces any status outside KspAngsuran.STATUS with "belum".
     */
    data class Baris(
        val no: Int,
        val jatuhTempo: String,
        /** "normal" | "tenggang". */
        val fase: String,
        val pokok: Long,
        val bunga: Long,
        val total: Long,
        val sisaPokok: Long,
        val status: String,
    )

    companion object {
        /**
         * The keys are the only grace modes parse accepts; the values are labels for display.
         */
        val GRACE = mapOf(
            "tanpa" to "Tanpa tenggang",
            "bunga_saja" to "Tenggang: bayar bunga saja",
            "pokok_saja" to "Tenggang: bayar pokok saja",
        )

        /** Total yang tidak dikirim server dihitung dari baris jadwal; dibayar jadi 0. */
        fun parse(j: JSONObject, loanId: Long): KspAmortisasi {
            // Only a boolean false is rejected, so a missing ok key passes; a missing item then
            // throws JSONException.
            if (j.opt("ok") == false) throw IllegalArgumentException("Jawaban amortisasi tidak sah.")
            val b = j.getJSONObject("item")
            // A schedule whose loan_id differs from the requested loanId is rejected instead of
            // being shown under this loan.
            if (KspContract.integer(b, "loan_id", 1L) != loanId) {
                throw IllegalArgumentException("Amortisasi bukan untuk pinjaman ini.")
            }
            // A missing or blank grace_mode means no grace; any other unknown value fails the
            // require below.
            val grace = b.optString("grace_mode", "tanpa").ifBlank { "tanpa" }
            require(grace in GRACE) { "grace_mode tidak dikenal." }
            val baris = records(b, "baris").map { r ->
                Baris(
                    no = KspContract.integer(r, "no", 1L).toInt(),
                    jatuhTempo = r.optString("jatuh_tempo"),
                    fase = r.optString("fase", "normal").ifBlank { "normal" },
                    pokok = KspContract.integer(r, "pokok"),
                    bunga = KspContract.integer(r, "bunga"),
                    total = KspContract.integer(r, "total"),
                    sisaPokok = KspContract.integer(r, "sisa_pokok"),
                    status = r.optString("status", "belum").let { if (it in KspAngsuran.STATUS) it else "belum" },
                )
            }
            // Each total comes from the server when its key exists, otherwise from the rows; rows
            // with pokok 400 and 600 and no total.pokok give totalPokok 1000.
            val tot = b.optJSONObject("total") ?: JSONObject()
            return KspAmortisasi(
                loanId = loanId,
                metode = b.optString("metode"),
                graceMode = grace,
                gracePeriods = b.optInt("grace_periods", 0),
                baris = baris,
                totalPokok = if (tot.has("pokok")) KspContract.integer(tot, "pokok") else baris.sumOf { it.pokok },
                totalBunga = if (tot.has("bunga")) KspContract.integer(tot, "bunga") else baris.sumOf { it.bunga },
                totalDibayar = if (tot.has("dibayar")) KspContract.integer(tot, "dibayar") else 0L,
            )
        }

        /**
         * Any phase other than "tenggang", including unknown ones, is labelled Normal.
         */
        fun faseLabel(f: String): String = if (f == "tenggang") "Tenggang" else "Normal"
    }
}
