/*
 * Turns a reply into a KspNiat, runs it via lapangan.jalankan and writes status text to the
 * optional st; a 404 falls back to KspNiatLokal.urai(teks).
 */
package id.fenrorel.app

import android.widget.TextView

internal class KspLapanganTanyaJawab(val lapangan: KspLapangan, val teks: String, val st: TextView?) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        val n: KspNiat? = if (r.success) {
            try {
                KspAsisten.niat(r.json)
            } catch (_: Throwable) {
                null
            }
        } else if (r.status == 404) {
            KspNiatLokal.urai(teks)
        } else {
            st?.setText(KspPesan.dari(r))
            return
        }
        if (n == null) {
            st?.setText("Belum paham. Coba kalimat lain.")
            return
        }
        // A 404 gets the local-parse label; a success reply with "demo": true gets the other
        // label; otherwise st is set to an empty string.
        st?.setText(
            if (r.status == 404) "Demo/Sandbox — dipahami di HP (server asisten belum aktif)"
            else if (r.json.optBoolean("demo")) "Demo/Sandbox — aturan sederhana (AI belum aktif)" else ""
        )
        lapangan.jalankan(n)
    }
}
