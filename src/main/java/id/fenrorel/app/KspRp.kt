package id.fenrorel.app

import org.json.JSONObject
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Format uang KSP: `1234` → "Rp1.234,00", `-50` → "−Rp50,00" (minus Unicode
 * U+2212), nilai kosong tampil polos "—". Angka membawa dua desimal;
 * koma sebagai pemisah desimal dan titik sebagai pemisah ribuan (locale
 * id-ID). "—" tidak pernah jadi "Rp—".
 */
object KspRp {
    const val KOSONG = "—"

    // Pemisah di-pin di titik panggilan, tidak dibiarkan ke default locale JVM.
    private fun pola(): DecimalFormat =
        DecimalFormat(
            "#,##0.00",
            DecimalFormatSymbols(Locale("id", "ID")).apply {
                groupingSeparator = '.'
                decimalSeparator = ','
            },
        )

    fun rp(v: Long?): String {
        if (v == null) return KOSONG
        // BigDecimal.abs also handles Long.MIN_VALUE, where a Long abs would overflow. The sign
        // goes before "Rp".
        return rpDesimal(BigDecimal.valueOf(v))
    }

    private fun rpDesimal(d: BigDecimal): String =
        (if (d.signum() < 0) "−" else "") + "Rp" + pola().format(d.abs())

    /** JSON number/string → "RpN,DD"; null / kunci absen / bukan angka → [KOSONG]. */
    fun rp(o: JSONObject, key: String): String {
        if (!o.has(key) || o.isNull(key)) return KOSONG
        return when (val v = o.opt(key)) {
            is Number ->
                if (v is Double && (v.isNaN() || v.isInfinite())) KOSONG
                else rpDesimal(BigDecimal(v.toString()))
            is String -> v.trim().toBigDecimalOrNull()?.let { rpDesimal(it) } ?: KOSONG
            else -> KOSONG
        }
    }
}
