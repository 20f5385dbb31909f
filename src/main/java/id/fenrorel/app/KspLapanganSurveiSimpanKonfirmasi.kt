/*
 * Save action that passes every form field, the shared point and photo count, and true as the last
 * argument to KspLapangan.surveiFormSimpan. It differs from KspLapanganSurveiSimpanLangsung only
 * in that flag.
 */
package id.fenrorel.app

import android.widget.EditText
import kotlin.jvm.internal.Ref

internal class KspLapanganSurveiSimpanKonfirmasi(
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
        // The Ref holders are passed rather than their values, so a point or photo count set after
        // this action was created still reaches surveiFormSimpan.
        KspLapangan.surveiFormSimpan(demo, lapangan, kondisi, rekom, antre, tanggal, kondisiKeys, masuk, keluar, catatan, titik, fotoN, rekomKeys, true)
    }
}
