/*
 * Save action that calls KspLapangan.surveiFormSimpan with the same arguments as
 * KspLapanganSurveiSimpanKonfirmasi, except that the last flag is false.
 */
package id.fenrorel.app

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiSimpanLangsung(
    private val demo: Boolean,
    private val lapangan: KspLapangan,
    private val kondisi: NativeForm.Selection,
    private val rekom: NativeForm.Selection,
    private val antre: KspSurveiAntre,
    private val tanggal: EditText,
    private val kondisiKeys: List<String>,
    private val masuk: EditText,
    private val keluar: EditText,
    private val catatan: EditText,
    private val titik: Ref.ObjectRef<KspTitik?>,
    private val fotoN: Ref.IntRef,
    private val rekomKeys: List<String>,
) : () -> Unit {
    override fun invoke() {
        // Like the other save action, it passes titik and fotoN as holders, so the latest point
        // and photo count are read only when it runs.
        KspLapangan.surveiFormSimpan(demo, lapangan, kondisi, rekom, antre, tanggal, kondisiKeys, masuk, keluar, catatan, titik, fotoN, rekomKeys, false)
    }
}
