/*
 * Renders the agreement screen for one loan from the server reply: it parses the agreement, shows
 * any flash message and the terms, then branches on status. A signed agreement shows its signing
 * time, document hash and a button to the application status. Any other status builds the signing
 * form: an OTP button, a code field, a signature pad with a clear button and a consent checkbox.
 * The submit action receives these views, so it reads their values only when tapped.
 */
package id.fenrorel.app

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AkadLoadHandler(
    private val loan: Long,
    private val flash: String?,
    private val anggota: KspAnggota,
    private val layout: LinearLayout,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val a = KspAkadInfo.parse(j, loan)
        // A null flash shows nothing.
        flash?.let { anggota.s.ok(it) }
        anggota.s.cardText(layout, "Pokok pinjaman #$loan", KspRp.rp(a.pokok))
        anggota.note(
            layout,
            "Nama: ${a.nama}\nTenor: ${a.tenor} bulan · Jasa: ${
                KspRp.rp(
                    a.jasa,
                )
            }\nAngsuran: ${KspRp.rp(a.angsuran)} per bulan\nDenda: ${a.denda}\nTanggal: ${a.tanggal}",
        )
        // Only the exact status "ditandatangani" counts as signed, and this branch returns before
        // any signing controls are built.
        if (a.status == "ditandatangani") {
            anggota.s.cardText(layout, "Status akad", "Ditandatangani")
            anggota.note(
                layout,
                "Waktu: ${a.ditandatanganiAt ?: "-"}\nSidik dokumen (SHA-256): ${a.hash ?: "-"}",
            )
            anggota.ui.add(
                layout,
                anggota.ui.button("Status pengajuan", false, AkadPengajuanAction(anggota)),
                top = 16,
            )
            return
        }
        // A blank kirimKe is shown as "terdaftar".
        anggota.note(
            layout,
            "Status: ${a.status}. Kode OTP dikirim ke HP anggota " +
                "${a.kirimKe.ifBlank { "terdaftar" }}; jangan berikan kode ke siapa pun.",
        )
        // The click action is built before the button exists, so it gets this holder; element is
        // set on the same line, before any tap can read it.
        val otpBtn = Ref.ObjectRef<TextView>()
        otpBtn.element = anggota.ui.button("Kirim kode OTP", false, AkadOtpClickAction(anggota, otpBtn, loan))
        anggota.ui.add(
            layout,
            otpBtn.element ?: throw UninitializedPropertyAccessException("lateinit property otpBtn has not been initialized"),
            top = 12,
        )
        val f = NativeForm(anggota.activity, anggota.ui, layout)
        val otp = f.text("Kode OTP 6 angka", numeric = true)
        anggota.ui.add(
            layout,
            anggota.ui.text("Tanda tangan di kotak ini", 12f, anggota.ui.muted, true),
            top = 16,
        )
        val ttd = KspTtdView(anggota.activity).apply { background = anggota.ui.shape(Color.WHITE, 12, 1) }
        anggota.ui.add(layout, ttd, 180, 8)
        anggota.ui.add(layout, anggota.ui.button("Hapus tanda tangan", false, AkadClearTtdAction(ttd)), top = 8)
        // The checkbox state is passed through to the request body as given; nothing here blocks
        // submitting while it is unchecked.
        val setuju = f.check("Saya sudah membaca dan menyetujui isi akad ini")
        f.submit("Tanda tangani akad", AkadSignClickAction(ttd, otp, loan, setuju, anggota))
    }
}
