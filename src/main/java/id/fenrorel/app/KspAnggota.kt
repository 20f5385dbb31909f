/*
 * Builds the member screens of a cooperative app: the home summary, a paged mutation list,
 * application status, e-KYC with camera capture and a data form, loan contract pages and sandbox
 * services. Each screen opens a page through s and, except the home summary and the Lainnya menu,
 * wraps its server request in s.authorize("ksp.self"). Replies go to handler objects that call
 * back into this class's internal members such as miss, renderKyc, send, cooldown and copy. The
 * camera, the once key store and the last parsed summary are shared across screens, and stop
 * releases all three.
 */
package id.fenrorel.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

/**
 * Beranda anggota: ringkasan baca-saja + mutasi + pengajuan + e-KYC + simulasi/ajukan
 * + PIN belanja.
 */
class KspAnggota(
    internal val s: KspScreens,
    internal val activity: MainActivity,
    internal val ui: NativeUi,
    private val origin: String
) {
    /**
     * Gives send the key for each photo body, built from the upload path and the photo's SHA-256;
     * stop clears it.
     */
    internal val once = KspOnce()
    private val camera = KspCamera(activity, ui, s.fx)
    /**
     * Holds the last summary parsed by home; it stays null until the first successful load and is
     * reset by stop.
     */
    internal var ringkas: KspRingkas? = null

    companion object {
        /**
         * Shown whenever the server answers 404, both through miss and through the error path of
         * home.
         */
        const val MISSING = "Fitur ini belum tersedia di server koperasi (versi server lama). Fitur disembunyikan; menu lain tetap bisa dipakai."
        /**
         * Maps mutation type codes from the server to display labels.
         */
        val JENIS = mapOf(
            "setor" to "Setoran", "tarik" to "Penarikan", "angsuran" to "Angsuran",
            "va_masuk" to "VA masuk", "transfer" to "Transfer", "ppob" to "PPOB",
            "koreksi" to "Koreksi", "bunga" to "Jasa/bunga", "lain" to "Lainnya"
        )
        /**
         * Maps payment destination codes to display labels.
         */
        val TUJUAN = mapOf("simpanan_sukarela" to "Simpanan sukarela", "angsuran" to "Angsuran")
    }

    /**
     * Fully releases the camera and clears per-session state, while leave below only stops the
     * preview and keeps the camera usable.
     */
    fun stop() { camera.close(); once.clear(); ringkas = null }
    /** Hentikan preview kamera. */
    fun leave() { camera.stop() }

    /**
     * A 404 means the endpoint is absent and gets the fixed MISSING text; any other status is
     * turned into a message by KspContract.safeError.
     */
    internal fun miss(r: ApiReply) = s.error(if (r.status == 404) MISSING else KspContract.safeError(r))
    /**
     * Hex-encodes the SHA-256 of the string's UTF-8 bytes with two lowercase digits per byte, so
     * the result is always 64 characters; a byte of 10 becomes "0a".
     */
    internal fun sha(x: String) = MessageDigest.getInstance("SHA-256").digest(x.toByteArray()).joinToString("") { "%02x".format(it) }
    internal fun note(b: LinearLayout, t: String) = s.note(b, t)

    /**
     * Adds a pill-shaped sandbox label; the large corner radius rounds the ends fully, and -2
     * means wrap content in both directions.
     */
    fun badge(parent: LinearLayout) {
        val t = ui.text(KspSandbox.LABEL, 12f, KspSandbox.INK, true)
        t.background = ui.shape(KspSandbox.BG, 999)
        t.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
        t.contentDescription = "Mode sandbox. Bukan uang nyata."
        parent.addView(t, LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.dp(8) })
    }

    fun home(b: LinearLayout, legacy: () -> Unit) {
        // A 404 shows the MISSING note and then runs legacy so the older home screen still
        // renders; other failures only show an error.
        s.request("/anggota/ringkas", null, { r ->
            if (r.status == 404) { note(b, MISSING); legacy() } else miss(r)
        }, { j ->
            val r = KspRingkas.parse(j, s.member()).also { ringkas = it }
            badge(b)
            note(b, "${r.nama} · ${r.noAnggota}")
            r.saldo.forEach { s.cardText(b, it.label, KspRp.rp(it.amount)) }
            // The server time is appended in parentheses only when the summary carries one.
            note(b, "Pokok/wajib bukan saldo bebas belanja. Angka dari server${r.serverTime?.let { " ($it)" } ?: ""}; tidak berubah karena pencatatan offline.")
            // Each loan row opens its contract page; the next installment and due date are added
            // to the subtitle only when they are non-null.
            r.pinjaman.forEach { l ->
                ui.option(b, "Pinjaman #${l.id}",
                    "Sisa pokok ${KspRp.rp(l.sisaPokok)}" +
                        (l.angsuranBerikut?.let { " · angsuran ${KspRp.rp(it)}" } ?: "") +
                        (l.jatuhTempo?.let { " · jatuh tempo $it" } ?: ""), "wallet") { akad(l.id) }
            }
            if (r.pinjaman.isEmpty()) note(b, "Tidak ada pinjaman aktif.")
            ui.option(b, "Mutasi", "Riwayat setor, tarik, angsuran dan VA", "wallet", HomeMutasiAction(this))
            ui.option(b, "Status pengajuan", "Tahap KYC, akad, persetujuan, pencairan", "arrow") { pengajuan() }
            ui.option(b, "e-KYC", KspKycInfo.label(r.kycStatus), "card") { kyc() }
            ui.option(b, "Lainnya", "Uji coba: layanan sandbox (VA, transfer, PPOB)", "arrow") { lainnya() }
            ui.option(b, "PIN belanja", "Buat atau ubah PIN 6 angka untuk bayar saldo/kasbon di kasir", "card", HomePinAction(this))
            ui.add(b, ui.button("Ajukan / simulasi pinjaman", false, HomeProductsAction(this)), topMargin = 16)
        })
    }

    // ---- Lainnya (Uji coba sandbox) ----
    fun lainnya() {
        val b = s.page("Lainnya")
        ui.option(b, "Layanan (sandbox)", "Uji coba · Virtual account, transfer, PPOB", "card") { layanan() }
    }

    // ---- Mutasi (cursor) ----
    fun mutasi() {
        // The Ref holders let MutasiLoadAction and the button share the cursor and the accumulated
        // rows. The cursor starts null and the row list starts empty. The first load and every
        // later press reuse the same action, so each page extends the list.
        val b = s.page("Mutasi"); badge(b)
        val list = ui.col(); ui.add(b, list, topMargin = 8)
        val next = Ref.ObjectRef<String?>()
        val rows = Ref.ObjectRef<List<KspMutasiItem>>().apply { element = listOf() }
        // MutasiPageHandler shows the load-more button while the server names a next page.
        val shown = Ref.ObjectRef<TextView?>()
        val load = MutasiLoadAction(this, next, rows, list, shown)
        val more = ui.button("Muat mutasi berikutnya", false) { s.authorize("ksp.self", load) }
        shown.element = more
        // Hidden until the page handler reports that another page exists.
        more.visibility = View.GONE; ui.add(b, more, topMargin = 16)
        s.authorize("ksp.self", load)
    }

    // ---- Status pengajuan ----
    fun pengajuan() {
        val b = s.page("Status pengajuan")
        s.authorize("ksp.self") {
            s.request("/anggota/pengajuan", null, PengajuanMissHandler(this), PengajuanListHandler(this, b))
        }
    }

    // ---- e-KYC ----
    fun kyc() {
        val b = s.page("e-KYC")
        s.authorize("ksp.self") {
            // Any error, including 404, goes through miss. A null flash means no success message
            // on the first render.
            s.request("/kyc", null, { r -> miss(r) }, { data -> renderKyc(b, KspKycInfo.parse(data), null) })
        }
    }

    /** Status + kamera + form isian KYC. */
    internal fun renderKyc(b: LinearLayout, k: KspKycInfo, flash: String?) {
        s.cardText(b, "Status verifikasi", KspKycInfo.label(k.status))
        flash?.let(s::ok)
        k.alasan?.let { note(b, "Alasan pengurus: $it") }
        note(b, "Foto KTP: ${if (k.ktpAda) "sudah" else "belum"} · Selfie: ${if (k.selfieAda) "sudah" else "belum"}. " +
            "Foto langsung dikirim ke server koperasi dan tidak disimpan di galeri/HP.")
        // Once data has been submitted and cannot be resent, the camera buttons and form are
        // skipped entirely.
        if (!k.bisaKirim) { note(b, "Data sudah dikirim; tunggu keputusan pengurus."); return }

        val cam = ui.col(); ui.add(b, cam, topMargin = 8)
        // Without camera permission the first press only asks for it, and the user must press
        // again. Clearing cam first keeps at most one preview on screen. The alive callback lets
        // the camera check whether the screen still exists.
        fun shoot(front: Boolean, path: String) {
            if (!camera.granted()) { camera.ask(); s.info("Izinkan kamera, lalu tekan tombol foto lagi."); return }
            cam.removeAllViews()
            note(cam, if (front) "Posisikan wajah di tengah, cahaya cukup." else "Letakkan KTP mendatar, seluruh tepi terlihat, tidak silau.")
            camera.open(cam, front, if (front) "Pratinjau kamera selfie" else "Pratinjau kamera KTP",
                { s.alive() }, ShootResultHandler(cam, this, path))
        }
        val labelKtp = if (k.ktpAda) "Foto ulang KTP" else "Foto KTP (kamera belakang)"
        val labelSelfie = if (k.selfieAda) "Foto ulang selfie" else "Selfie (kamera depan)"
        ui.add(b, ui.button(labelKtp, false) { shoot(false, "/kyc/ktp") }, topMargin = 12)
        ui.add(b, ui.button(labelSelfie, false) { shoot(true, "/kyc/selfie") }, topMargin = 10)

        if (k.ocr.isNotEmpty()) note(b, "Isian di bawah terisi otomatis dari foto KTP (OCR${if (k.ai) " AI" else ""}). Periksa dan perbaiki bila salah.")
        val f = NativeForm(activity, ui, b)
        // The NIK field is never pre-filled; a value read from the photo appears only inside the
        // label, and only when it is non-blank.
        val nik = f.text("NIK 16 angka" + (k.prefill("nik_samaran").takeIf { it.isNotBlank() }?.let { " (terbaca: $it)" } ?: ""), digit = true)
        val nama = f.text("Nama sesuai KTP", seed = k.prefill("nama"))
        val lahir = f.text("Tempat lahir", seed = k.prefill("tempat_lahir"))
        val tgl = f.text("Tanggal lahir (TTTT-BB-HH)", seed = k.prefill("tgl_lahir"))
        val alamat = f.text("Alamat", multi = true, seed = k.prefill("alamat"))
        val kerja = f.text("Pekerjaan", seed = k.prefill("pekerjaan"))
        // The income field starts empty when the server has no value.
        val gaji = KspIsian.nominal(f, "Penghasilan per bulan (rupiah bulat)", k.penghasilan?.toString() ?: "")
        f.submit("Kirim untuk verifikasi", KycConfirmAction(k, nik, nama, lahir, tgl, alamat, kerja, gaji, this))
    }

    internal fun send(cam: LinearLayout, path: String, b64: String) {
        // The body pairs the photo with a key derived from its path and hash, so the same photo
        // sent to the same path gets the same key.
        val body = KspKycInfo.foto(b64, once.key(path, sha(b64)))
        s.authorize("ksp.self") {
            s.request(path, body, SendReplyHandler(this, cam, path, b64), SendOkHandler(this, path))
        }
    }

    // ---- Akad ----
    fun akad(loan: Long, flash: String? = null) {
        val b = s.page("Akad pinjaman")
        s.authorize("ksp.self") {
            s.request("/akad?loan_id=$loan", null, AkadMissHandler(this), AkadLoadHandler(loan, flash, this, b))
        }
    }

    /**
     * Counts down once per second by re-posting itself; starting at 3 shows 3, 2, 1 and then
     * enables the button. A value of zero or less enables it at once. The chain stops when the
     * screen is no longer alive.
     */
    internal fun cooldown(v: TextView, sec: Int) {
        if (sec <= 0) { s.fx.aktif(v); v.text = "Kirim ulang kode OTP"; return }
        s.fx.nonaktif(v, "Kode OTP baru bisa dikirim ulang setelah hitung mundur selesai.")
        v.text = "Kirim ulang dalam $sec dtk"
        v.postDelayed({ if (s.alive()) cooldown(v, sec - 1) }, 1000)
    }

    // ---- Layanan sandbox ----
    fun layanan() {
        val b = s.page("Layanan")
        badge(b)
        s.authorize("ksp.self") {
            s.request("/gateway/info", null, LayananGatewayMissHandler(this), GatewayInfoHandler(this, b))
        }
    }

    internal fun copy(text: String) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Nomor VA", text))
        s.ok("Nomor VA disalin.")
    }

    internal fun web() {
        val url = "$origin${KspSandbox.WEB_LAYANAN}"
        // Throws if the built URL leaves the configured origin; this check sits outside the try,
        // so it is not turned into a message.
        require(ApiClient.sameOrigin(origin, url))
        try {
            // Only a failure to start a viewer is caught, and it is reported as a missing browser.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Throwable) { s.error("Tidak ada peramban untuk membuka $url") }
    }
}
