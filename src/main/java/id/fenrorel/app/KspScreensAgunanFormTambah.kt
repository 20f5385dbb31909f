package id.fenrorel.app

import android.text.InputFilter
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class KspScreensAgunanFormTambah(
    val baris: MutableList<KspScreensAgunanFormIsian>,
    val screens: KspScreens,
    val wadah: LinearLayout,
    val kosong: TextView,
    val tambah: Ref.ObjectRef<TextView>
) : () -> Unit {
    override fun invoke() {
        // The limit is checked before any view is built, so a sixth tap creates no card and leaves
        // the list unchanged.
        if (baris.size >= 5) {
            screens.info("Maksimal 5 agunan.")
            return
        }
        val c = screens.ui.card()
        screens.ui.add(c, screens.ui.text("Agunan", 13f, screens.ui.black, true))
        val ff = NativeForm(screens.activity, screens.ui, c)
        val j = ff.choose("Jenis agunan", KspAgunan.JENIS.values.toList())
        val d = ff.text("Deskripsi").apply { filters = arrayOf(InputFilter.LengthFilter(255)) }
        val n = KspIsian.nominal(ff, "Nilai taksiran")
        val no = ff.text("Nomor dokumen").apply { filters = arrayOf(InputFilter.LengthFilter(64)) }
        screens.ui.add(c, screens.ui.text("Foto/dokumen", 12f, screens.ui.muted, true), top = 16)
        val cam = screens.ui.col()
        val st = screens.ui.text("Belum ada foto. PDF belum didukung di aplikasi; unggah PDF lewat web.", 13f, screens.ui.muted)
        // The row is built before the buttons so both photo callbacks and the delete button
        // capture this same instance; the photo stays null until one is chosen.
        val isi = KspScreensAgunanFormIsian(c, j, d, n, no, null)
        val r = screens.ui.row()
        r.addView(screens.ui.button("Kamera", false) {
            screens.lapangan.foto(cam, "Pratinjau kamera agunan", 1600) { x -> siap(isi, st, x) }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginEnd = screens.ui.dp(6) })
        r.addView(screens.ui.button("Galeri", false) {
            // When both the photo and the error are null, nothing is shown and the status text
            // stays unchanged.
            KspGaleri.ambil(screens.activity, 1600) { x, err ->
                if (x != null) {
                    siap(isi, st, x)
                } else if (err != null) {
                    screens.error(err)
                }
            }
        }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = screens.ui.dp(6) })
        screens.ui.add(c, r, top = 7)
        screens.ui.add(c, cam)
        screens.ui.add(c, st, top = 8)
        screens.ui.add(c, screens.ui.button("Hapus agunan ini", false) {
            // The row class has no equals override, so this removes exactly this card's row by
            // reference.
            baris.remove(isi)
            wadah.removeView(c)
            KspScreens.segarAgunan(kosong, baris, tambah)
        }, top = 12)
        // The row is registered only after the card is fully wired, and refreshed after both add
        // and delete, so the empty label and add control track the count.
        baris.add(isi)
        screens.ui.add(wadah, c, top = 12)
        KspScreens.segarAgunan(kosong, baris, tambah)
    }

    companion object {
        /**
         * For example, 4096 Base64 characters give 4096*3/4 = 3072 bytes, shown as 3 KB; anything
         * under 1 KB shows 0 KB.
         */
        private fun siap(isi: KspScreensAgunanFormIsian, st: TextView, x: String) {
            isi.foto = x
            // Approximate decoded size of the Base64 photo in KB.
            st.text = "Foto siap (${x.length * 3 / 4 / 1024} KB)."
        }
    }
}
