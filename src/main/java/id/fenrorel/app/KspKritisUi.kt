/*
 * Builds the cooperative member and collector screens and cards: server time, member tier, the
 * notification list, the loan decision page, the locked-loan card and the amortization table.
 * Server time and tier are fetched through s.peek and kept in fields for the session. Server time
 * is keyed by its endpoint path and reused for up to five minutes. The tier is cached, and a 404
 * disables further tier requests until stop() clears everything. The notification and decision
 * pages use the cached time to format timestamps, so the notification page loads the time before
 * requesting its list.
 */
package id.fenrorel.app

import android.os.SystemClock
import android.view.Gravity
import android.widget.LinearLayout
import java.time.Instant
import org.json.JSONObject

/**
 * Layar dan kartu KSP: waktu koperasi, tier anggota, notifikasi, keputusan
 * pinjaman, kunci pinjaman yang sudah disetujui, dan tabel amortisasi.
 *
 * Kelas ini memegang keadaan yang menetap selama sesi: waktu koperasi beserta
 * path asalnya, dan tier anggota.
 */
class KspKritisUi(
    private val s: KspScreens,
    private val activity: MainActivity,
    private val ui: NativeUi
) {
    /**
     * Holds the last successfully parsed tier. A null value means it is not loaded yet or the last
     * load failed, and either way muatTier fetches again.
     */
    private var tier: KspTier? = null
    private var waktu: KspWaktu? = null
    /**
     * Records which endpoint produced waktu. Switching between the collector and member paths
     * therefore forces a refetch instead of reusing the other role's time.
     */
    private var waktuPath: String? = null
    /**
     * Starts true and goes false only after the tier endpoint answers 404. Only stop() resets it.
     */
    private var tierAda = true

    /**
     * Clears all session state, so the next muatWaktu or muatTier call goes back to the server.
     */
    fun stop() {
        waktu = null
        waktuPath = null
        tier = null
        tierAda = true
    }

    fun waktu(): KspWaktu? = waktu

    fun tier(): KspTier? = tier

    private fun note(b: LinearLayout, t: String) {
        s.note(b, t)
    }

    /**
     * Calls done with the cached time, or fetches it and then calls done. On failure done receives
     * null.
     */
    fun muatWaktu(kolektor: Boolean, done: (KspWaktu?) -> Unit = {}) {
        val path = if (kolektor) "/kolektor/waktu" else "/anggota/waktu"
        // Waktu dari path yang sama dipakai ulang selama paling lama 5 menit.
        val cached = waktu
        // The range 0..300000 also rejects a negative difference. Example: received at 1,000,000
        // ms, checked at 1,250,000 gives 250,000 and the cache is reused; checked at 1,400,000
        // gives 400,000 and the time is refetched.
        if (cached != null && waktuPath == path &&
            SystemClock.elapsedRealtime() - cached.diterimaMs in 0L..300_000L
        ) {
            done(cached)
            return
        }
        s.peek(path) { r ->
            val diterima = SystemClock.elapsedRealtime()
            // A failed response or a parse exception stores null, so the next call cannot reuse it
            // and refetches. waktuPath is still updated.
            waktu = if (r.success) runCatching { KspWaktu.parse(r.json, diterima) }.getOrNull() else null
            waktuPath = path
            done(waktu)
        }
    }

    // Drift jam HP hanya ditandai untuk transparansi; waktu server tetap otoritas.
    fun barisWaktu(b: LinearLayout, kolektor: Boolean) {
        // The empty slot is attached synchronously so the asynchronous result lands at this
        // position among the sibling views, whatever is added after it.
        val slot = ui.col()
        ui.add(b, slot)
        muatWaktu(kolektor) { w ->
            if (w == null || !s.alive()) {
                return@muatWaktu
            }
            val sekarang = w.sekarang(SystemClock.elapsedRealtime())
            note(
                slot,
                "Waktu koperasi: ${w.tampil(sekarang)} · tanggal buku ${w.tanggalBuku}"
            )
            // Only collectors see the drift warning. Members get the time line alone.
            if (kolektor && KspDeviceTime.melenceng(sekarang, Instant.now())) {
                ui.add(
                    slot,
                    ui.text(
                        "Jam HP berbeda lebih dari 5 menit dari server. Setoran tetap tercatat dengan waktu server saat diterima; jam HP hanya dikirim sebagai informasi.",
                        12.0f,
                        KspFxSpec.DANGER
                    ),
                    top = 6
                )
            }
        }
    }

    fun kartuTier(b: LinearLayout) {
        val slot = ui.col()
        ui.add(b, slot)
        // Like barisWaktu, it reserves a slot first and fills it when muatTier answers. A null
        // tier, including the 404 case, leaves the slot empty.
        muatTier { t ->
            if (t == null || !s.alive()) {
                return@muatTier
            }
            val c = ui.card()
            ui.add(c, ui.text("Tier anggota", 13f, ui.muted))
            // With nama present the title joins kode and nama, for example kode "B" and nama
            // "Perak" give "B · Perak". When nama is null it shows "Belum ada tier" even if kode
            // is set.
            ui.add(
                c,
                ui.text(
                    t.nama?.let { listOfNotNull(t.kode, it).joinToString(" · ") } ?: "Belum ada tier",
                    20f,
                    ui.black,
                    true
                ),
                top = 6
            )
            ui.add(
                c,
                ui.text(
                    "Siklus lunas: ${t.siklusLunas} · telat terlama ${t.telatMaksHari} hari",
                    12f,
                    ui.muted
                ),
                top = 6
            )
            t.berikut?.let {
                ui.add(c, ui.text("Berikutnya: $it", 12f, ui.muted), top = 4)
            }
            // Gives accessibility services a single summary of the card, falling back to "belum
            // ada" when nama is null.
            c.contentDescription = "Tier anggota ${t.nama ?: "belum ada"}"
            ui.add(slot, c, top = 12)
        }
    }

    fun muatTier(done: (KspTier?) -> Unit) {
        // The order matters: the 404 flag is checked before the cache, and the cache before any
        // request.
        if (!tierAda) {
            done(null)
            return
        }
        tier?.let {
            done(it)
            return
        }
        s.peek("/anggota/tier") { r ->
            // 404: server tidak mendukung tier, jangan minta ulang sampai stop().
            if (r.status == 404) {
                tierAda = false
            }
            // Any non-success, including the 404 just flagged, stores null. Other failures can
            // therefore be retried on the next call.
            tier = if (r.success) runCatching { KspTier.parse(r.json) }.getOrNull() else null
            done(tier)
        }
    }

    fun notifikasi() {
        val b = s.page("Notifikasi KSP")
        s.authorize("ksp.self") {
            // The member-path time is loaded first so notification timestamps can be formatted. If
            // that load fails, w is null and the raw timestamp strings are shown.
            muatWaktu(false) { w ->
                s.request(
                    "/anggota/notifikasi",
                    fail = { r ->
                        note(
                            b,
                            if (r.status == 404) "Notifikasi transaksi KSP belum tersedia di server koperasi ini."
                            else KspContract.safeError(r)
                        )
                    },
                    done = { j ->
                        val daftar = KspNotif.daftar(j, s.origin())
                        if (daftar.isEmpty()) {
                            note(b, "Belum ada notifikasi transaksi koperasi.")
                        } else {
                            for (n in daftar) {
                                // Formats the timestamp with the server time object when
                                // available, otherwise keeps the raw value. A notification without
                                // a time gets no suffix.
                                val sudah = n.waktu?.let { w?.tampil(it) ?: it }
                                // Unread items get a "● " prefix. A blank body falls back to the
                                // KspNotif.JENIS label for the notification type, and tapping
                                // routes through buka.
                                ui.option(
                                    b, (if (n.dibaca) "" else "● ") + n.judul,
                                    n.isi.ifBlank { KspNotif.JENIS.getValue(n.jenis) } +
                                            (sudah?.let { " · $it" } ?: ""),
                                    "bell"
                                ) { buka(n.jenis, n.loanId) }
                            }
                            // Added only when at least one notification exists.
                            note(
                                b, "Pengaturan bunyi dan pop-up: kanal Android " +
                                        "\"Transaksi KSP\"."
                            )
                        }
                    }
                )
            }
        }
    }

    fun buka(jenis: String, loanId: Long?) {
        // The user is treated as a collector only when they lack ksp.self and hold ksp.collect. A
        // user with both permissions is routed as a member.
        val kolektor = !s.boleh("ksp.self") && s.boleh("ksp.collect")
        when (KspNotif.tujuan(jenis, loanId, kolektor)) {
            KspNotif.Tujuan.MUTASI -> s.mutasi()
            KspNotif.Tujuan.PINJAMAN -> s.loan(loanId!!)
            KspNotif.Tujuan.KEPUTUSAN -> keputusan(loanId!!)
            KspNotif.Tujuan.KOLEKTOR -> s.kolektor()
            KspNotif.Tujuan.BERANDA -> s.home()
            else -> Unit
        }
    }

    fun keputusan(loanId: Long) {
        val b = s.page("Keputusan pinjaman")
        s.authorize("ksp.self") {
            // On failure the "Lihat pinjaman" button is still added so the user can reach the
            // loan. On success the cooperative line joins the name and number with blanks dropped,
            // and shows "—" when both are blank.
            s.request(
                "/anggota/keputusan?loan_id=$loanId",
                fail = { r ->
                    note(
                        b,
                        if (r.status == 404) "Keputusan pinjaman belum tersedia " +
                                "(belum diputuskan atau server belum mendukung)."
                        else KspContract.safeError(r)
                    )
                    ui.add(b, ui.button("Lihat pinjaman", false) { s.loan(loanId) }, top = 12)
                },
                done = { j ->
                    val k = KspKeputusan.parse(j, loanId)
                    s.cardText(b, "Nomor keputusan", k.nomor)
                    val c = ui.card()
                    val koperasi = listOf(k.namaKoperasi, k.nomorKoperasi)
                        .filterNot { it.isBlank() }.joinToString(" · ")
                    baris(c, "Koperasi", koperasi.ifBlank { "—" })
                    baris(c, "ID koperasi", k.nomorKoperasi.ifBlank { "—" })
                    baris(c, "Keputusan", KspKeputusan.keputusanLabel(k.keputusan))
                    baris(c, "Plafon", KspRp.rp(k.plafon))
                    baris(c, "Tenor", "${k.tenor} bulan")
                    baris(c, "Bunga", "${k.bungaBps} bps/tahun")
                    if (k.metode.isNotBlank()) {
                        baris(c, "Metode", k.metode)
                    }
                    k.tier?.let { baris(c, "Tier", it) }
                    val sudah = waktu?.tampil(k.tanggal) ?: k.tanggal.ifBlank { "—" }
                    baris(c, "Tanggal", sudah)
                    if (k.penyetuju.isNotEmpty()) {
                        // Each approver goes on its own line inside one value cell.
                        baris(c, "Penyetuju", k.penyetuju.joinToString("\n"))
                    }
                    ui.add(b, c, top = 12)
                    k.pdfPath?.let { path ->
                        ui.add(
                            b, ui.button("Unduh SK (PDF)") { s.pdf(path, "SK ${k.nomor}") },
                            top = 14
                        )
                    } ?: note(b, "PDF SK belum tersedia dari server.")
                    ui.add(b, ui.button("Lihat pinjaman", false) { s.loan(loanId) }, top = 10)
                }
            )
        }
    }

    /**
     * Label and value share the row by weight with zero base width, about 43% and 57% (1 and 1.3
     * of 2.3). -2 is WRAP_CONTENT height.
     */
    private fun baris(c: LinearLayout, l: String, v: String) {
        val r = ui.row()
        r.addView(ui.text(l, 13f, ui.muted), LinearLayout.LayoutParams(0, -2, 1f))
        r.addView(
            ui.text(v, 13f, ui.black, true).apply { gravity = Gravity.END },
            LinearLayout.LayoutParams(0, -2, 1.3f)
        )
        ui.add(c, r, top = 6)
    }

    fun kunci(b: LinearLayout, item: JSONObject) {
        val status = item.optString("status")
        // Loans whose status KspKunci.terkunci rejects get no card and no decision button.
        if (!KspKunci.terkunci(status)) {
            return
        }
        val c = ui.card()
        ui.add(c, ui.text(KspKunci.TEKS, 13f, ui.black, true))
        // Prefers the nested product.name and falls back to product_name. Blank strings count as
        // absent.
        val produk = item.optJSONObject("product")?.optString("name")?.takeIf { it.isNotBlank() }
            ?: item.optString("product_name").takeIf { it.isNotBlank() }
        // Takes the first positive value in key order. Example: tenor_months 0 and tenor 12 give
        // 12.
        val tenor = listOf("tenor_months", "tenor")
            .firstNotNullOfOrNull { k -> item.optInt(k, 0).takeIf { it > 0 } }
        // Unlike tenor, a present zero rate is kept. Only missing or JSON-null keys are skipped.
        // Example: rate_bps 1800 gives "1800 bps/tahun".
        val bunga = listOf("annual_rate_bps", "rate_bps")
            .firstNotNullOfOrNull { k -> if (item.has(k) && !item.isNull(k)) item.optLong(k) else null }
        val ringkas = listOfNotNull(
            produk,
            tenor?.let { "$it bulan" },
            bunga?.let { "$it bps/tahun" }
        ).joinToString(" · ")
        // The fallback text appears only when product, tenor and rate are all absent.
        ui.add(
            c,
            ui.text(ringkas.ifBlank { "Produk, tenor, dan bunga mengikuti saat disetujui." }, 12f, ui.muted),
            top = 6
        )
        ui.add(
            c,
            ui.text("Perubahan produk oleh pengurus tidak mengubah pinjaman ini.", 12f, ui.muted),
            top = 4
        )
        c.contentDescription = "Pinjaman terkunci sejak disetujui"
        ui.add(b, c, top = 12)
        ui.add(
            b,
            ui.button("Keputusan pinjaman & SK", false) { keputusan(KspContract.integer(item, "id", 1L)) },
            top = 10
        )
    }

    fun amortisasi(box: LinearLayout, loanId: Long) {
        val slot = ui.col()
        ui.add(box, slot)
        // A 404 leaves the slot silently empty. Other failures show an error note. A parse
        // exception is caught and its message shown instead of the table.
        s.peek("/anggota/amortisasi?loan_id=$loanId") { r ->
            if (!r.success) {
                if (r.status != 404) {
                    note(slot, "Tabel amortisasi belum dapat dimuat: " + KspContract.safeError(r))
                }
                return@peek
            }
            runCatching { KspAmortisasi.parse(r.json, loanId) }
                .onSuccess { a ->
                    ui.add(slot, ui.text("Tabel amortisasi", 15f, ui.black, true), top = 20)
                    // The count suffix appears only for positive grace periods, for example 3
                    // gives " (3 periode)".
                    val grace = if (a.gracePeriods > 0) " (${a.gracePeriods} periode)" else ""
                    // A blank metode is dropped, so the note may contain only the grace label.
                    note(
                        slot,
                        listOf(
                            a.metode.takeIf { it.isNotBlank() },
                            "${KspAmortisasi.GRACE.getValue(a.graceMode)}$grace"
                        ).filterNotNull().joinToString(" · ")
                    )
                    a.baris.forEach { x ->
                        val c = ui.card()
                        val atas = ui.row()
                        atas.addView(
                            ui.text("Ke-${x.no} · ${KspAngsuran.tanggal(x.jatuhTempo)}", 13f, ui.black, true),
                            LinearLayout.LayoutParams(0, -2, 1f)
                        )
                        // Grace-phase rows get an extra "Tenggang" pill, colored like the
                        // "sebagian" status, with a 6dp end margin before the status pill.
                        if (x.fase == "tenggang") {
                            atas.addView(
                                KspPil.buat(ui, "Tenggang", KspAngsuran.warna("sebagian")),
                                LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.dp(6) }
                            )
                        }
                        atas.addView(
                            KspPil.buat(ui, KspAngsuran.STATUS.getValue(x.status), KspAngsuran.warna(x.status)),
                            LinearLayout.LayoutParams(-2, -2)
                        )
                        ui.add(c, atas)
                        ui.add(
                            c,
                            ui.text(
                                "Pokok ${KspRp.rp(x.pokok)} · Bunga ${KspRp.rp(x.bunga)}\n" +
                                        "Total ${KspRp.rp(x.total)} · Sisa pokok ${KspRp.rp(x.sisaPokok)}",
                                13f,
                                ui.muted
                            ),
                            top = 6
                        )
                        c.contentDescription = "Angsuran ke-${x.no}, fase ${KspAmortisasi.faseLabel(x.fase)}, " +
                                KspAngsuran.STATUS.getValue(x.status)
                        ui.add(slot, c, top = 8)
                    }
                    // The three totals follow after every installment card.
                    s.cardText(slot, "Total pokok", KspRp.rp(a.totalPokok))
                    s.cardText(slot, "Total bunga", KspRp.rp(a.totalBunga))
                    s.cardText(slot, "Sudah dibayar", KspRp.rp(a.totalDibayar))
                }
                .onFailure { note(slot, "Tabel amortisasi tidak sah: ${it.message}") }
        }
    }
}
