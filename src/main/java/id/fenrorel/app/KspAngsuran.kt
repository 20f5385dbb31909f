/*
 * Turns one loan's instalment reply from the server into a KspRiwayat. It rejects the reply if the
 * ok flag, the loan id, the member id or any instalment status does not match. Small helpers map
 * status codes to pairs of ints, normalize loan status words and format dates with short month
 * names.
 */
package id.fenrorel.app

import java.time.LocalDate
import org.json.JSONObject

object KspAngsuran {
    /**
     * Insertion order sets the key order of the ringkas counts, and the keys act as the allowed
     * item statuses.
     */
    val STATUS = linkedMapOf(
        "lunas" to "Lunas",
        "telat" to "Telat",
        "sebagian" to "Sebagian",
        "belum" to "Belum",
    )
    private val BULAN = listOf(
        "Jan",
        "Feb",
        "Mar",
        "Apr",
        "Mei",
        "Jun",
        "Jul",
        "Agu",
        "Sep",
        "Okt",
        "Nov",
        "Des",
    )

    /**
     * Any status other than the three named ones, including "belum", gets the last pair.
     */
    fun warna(status: String): Pair<Int, Int> = when (status) {
        "lunas" -> -15762849 to -1706512
        "telat" -> -4971752 to -1117965
        "sebagian" -> -7714048 to -68642
        else -> -16052976 to -1117965
    }

    /**
     * Case-insensitive, and any word not listed becomes "belum".
     */
    fun statusPinjaman(s: String): String = when (s.lowercase()) {
        "lunas", "paid", "paid_off", "closed" -> "lunas"
        "telat", "macet", "bad", "default", "overdue" -> "telat"
        else -> "belum"
    }

    /**
     * Only the first ten characters are parsed as yyyy-MM-dd; month 3 gives "Mar". Null, blank or
     * unparsable input yields "—".
     */
    fun tanggal(t: String?): String = t?.takeIf(String::isNotBlank)?.let { value ->
        runCatching {
            val d = LocalDate.parse(value.take(10))
            "${d.dayOfMonth} ${BULAN[d.monthValue - 1]} ${d.year}"
        }.getOrNull()
    } ?: "—"

    /**
     * A missing or JSON-null amount counts as 0.
     */
    private fun uang(o: JSONObject, k: String) = if (o.has(k) && !o.isNull(k)) KspContract.integer(o, k) else 0L

    fun parse(j: JSONObject, member: Long, loanId: Long): KspRiwayat {
        // Only a Boolean true passes, so a string "true" is rejected.
        if (j.opt("ok") != true) throw IllegalArgumentException("Jawaban server tidak sah.")
        val loan = j.getJSONObject("loan")
        if (KspContract.integer(loan, "id", 1L) != loanId) throw IllegalArgumentException("Pinjaman tidak sesuai.")
        // Ownership is checked only when member_id is present and non-null.
        if (loan.has("member_id") && !loan.isNull("member_id") && KspContract.integer(
                loan,
                "member_id",
                1L,
            ) != member
        ) {
            throw IllegalArgumentException("Pinjaman bukan milik anggota ini.")
        }
        val items = j.records("items").map { r ->
            val st = r.optString("status").lowercase()
            if (st !in STATUS) throw IllegalArgumentException("Status angsuran tidak dikenal.")
            KspAngsuranItem(
                KspContract.integer(
                    r,
                    "number",
                    1L,
                ).toInt(),
                r.optString("due_date"),
                r.optString("paid_at").takeIf { !r.isNull("paid_at") && it.isNotBlank() },
                uang(r, "principal"),
                uang(r, "interest"),
                uang(r, "penalty"),
                st,
                STATUS.getValue(st),
            )
        }
        val rk = j.optJSONObject("ringkas")
        // A server count of 0 or more wins; otherwise items are counted. For example, no ringkas
        // and three "lunas" items gives lunas=3.
        val ringkas = STATUS.keys.associateWith { k ->
            rk?.optInt(k, -1)?.takeIf { it >= 0 }
                ?: items.count { item -> item.status == k }
        }
        return KspRiwayat(
            loanId,
            loan.optString("status"),
            loan.optString("status_label").ifBlank { loan.optString("status") },
            if (j.has("sisa_pokok") && !j.isNull("sisa_pokok")) {
                KspContract.integer(j, "sisa_pokok")
            } else {
                uang(
                    loan,
                    "outstanding_principal",
                )
            },
            ringkas,
            items,
        )
    }
}
