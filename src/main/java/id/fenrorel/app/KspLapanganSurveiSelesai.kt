package id.fenrorel.app

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiSelesai(val lapangan: KspLapangan, val antre: KspSurveiAntre, val fotoN: Ref.IntRef, val kondisi: NativeForm.Selection, val rekom: NativeForm.Selection, val tanggal: EditText, val kondisiKeys: List<String>, val masuk: EditText, val keluar: EditText, val catatan: EditText, val titik: Ref.ObjectRef<KspTitik?>, val rekomKeys: List<String>, val demo: Boolean) : () -> Unit {
    override fun invoke() {
        // Built with selesai = true, so the values are read as a final submission rather than a
        // draft.
        val p = KspLapangan.surveiFormRenderBody(kondisi, rekom, antre, tanggal, kondisiKeys, masuk, keluar, catatan, titik, lapangan, fotoN, rekomKeys, selesai = true)
        // An unknown rekomendasi code shows as "-" in the summary instead of failing.
        val ck = KspSurvei.REKOMENDASI[p.getString("rekomendasi")]
        lapangan.konfirmasi("Kirim survei?", listOf(
            "Anggota" to antre.nama, "Rekomendasi" to (ck ?: "-"), "Foto" to fotoN.element.toString()
        ), KspLapanganSurveiSimpanKonfirmasi(demo, lapangan, kondisi, rekom, antre, tanggal, kondisiKeys, masuk, keluar, catatan, titik, fotoN, rekomKeys))
    }
}
