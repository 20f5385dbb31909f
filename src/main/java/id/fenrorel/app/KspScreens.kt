/*
 * Drives the cooperative screens inside the activity: member balance, card, loans and shopping
 * PIN, plus a collector flow that records cash on the phone and syncs it later. Every server call
 * goes through request or peek. Both post replies to the UI thread, track the OkHttp call so stop
 * can cancel it, and drop the loaded context on 401 or 403. Most screens first call page to
 * rebuild the surface and set current, then authorize, which refetches /context and checks one
 * permission before loading data. Queued collector rows live in store: sync first checks uncertain
 * rows with /kolektor/cek, and send posts pending rows that still match an active assignment,
 * while a network callback and a 15-second runnable retry this while the matching screen is open.
 */
package id.fenrorel.app

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import okhttp3.Call
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Holds the state shared by all screens. The sub-screens anggota, lapangan and kritis receive this
 * instance and call back into its internal helpers. valid is rechecked through active on every
 * call, so once it turns false no new request starts and late replies are discarded.
 */
class KspScreens(internal val activity: MainActivity, internal val ui: NativeUi, private val api: KspApi, internal val printIdentityValid: () -> Boolean, private val valid: () -> Boolean) {
    internal val store = KspStore(activity, api.scope)
    internal val fx = KspFx(activity, ui)
    /**
     * Main-thread handler that moves network callbacks onto the UI thread and schedules the
     * reconnect loop; stop removes all of its messages.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * In-flight calls, added once api.call returns and removed inside their reply; stop cancels
     * whatever is still here.
     */
    private val calls = mutableSetOf<okhttp3.Call>()
    /**
     * Set by stop and never reset in this class, so a stopped instance ignores late replies,
     * network callbacks and the reconnect loop.
     */
    internal var stopped = false
    /**
     * True only while the network callback is registered, so open registers it once and stop
     * unregisters it once.
     */
    private var watching = false
    /**
     * Permissions from the last /context reply; nulled on 401/403 and on stop, and read with !!
     * right after authorize or collector has set it.
     */
    internal var context: KspContext? = null
    /**
     * elapsedRealtime of the last context load, used by fresh for its 60-second window.
     */
    internal var contextAt = 0L
    /**
     * Title of the page on screen; the network callback and the reconnect loop act only when it is
     * Kolektor, Sinkron or Kunjungan tersimpan.
     */
    private var current = "Saldo"
    /**
     * Automatic syncs done since the last reset; the network callback and the manual sync button
     * reset it, and reconnect stops firing at 3.
     */
    private var reconnectAttempts = 0
    /**
     * Single-flight guard set by request and pdfCetak. request clears it before done or fail runs,
     * so those callbacks may start the next request.
     */
    internal var busy = false
    /**
     * Root of the current page, given to fx.mulai when a request starts.
     */
    private var body: LinearLayout? = null
    /**
     * Live-region status line of the current page; null until the first page is built, so writes
     * to it are null-safe.
     */
    private var status: TextView? = null
    internal var paket: KspPaket? = null
    /**
     * One-shot amount and tenor handed from setoran or productsDari to the next application or
     * collection form, which clears it as soon as it reads it.
     */
    private var prefill: Pair<Long?, Long?>? = null
    /**
     * PIN fields on screen; wipePin clears and drops them on every page change and on stop.
     */
    internal var pinInputs = listOf<KspPinInput>()
    private val anggota = KspAnggota(this, activity, ui, api.scope.origin)
    internal val lapangan = KspLapangan(this, activity, ui, store)
    internal val kritis = KspKritisUi(this, activity, ui)
    /**
     * Collector tasks from the last package or task list; cleared together with context on 401/403
     * and on stop.
     */
    internal var tasks = listOf<JSONObject>()

    // Saat jaringan kembali: sinkron antrean kolektor, atau kirim kunjungan tersimpan yang tertunda.
    private val network = object : ConnectivityManager.NetworkCallback() {
        // Runs on a framework thread, so the work is posted to the main handler. The collector
        // branch wins and returns early. A null context passes its permission test because sync
        // authorizes again anyway. Example: on Sinkron, idle, with two pending rows, attempts
        // reset to 0 and sync starts.
        override fun onAvailable(n: Network) {
            handler.post {
                if (!stopped && !busy && valid() && current in setOf("Kolektor", "Sinkron") &&
                    context?.allows("ksp.collect") != false && queued()
                ) {
                    reconnectAttempts = 0
                    fx.otomatis()
                    sync()
                    return@post
                }
                // Reached only when the collector branch did not run: on the saved-visits screen,
                // pending visits are resent.
                if (!stopped && valid() && current == "Kunjungan tersimpan" && lapangan.adaTertunda()) {
                    fx.otomatis()
                    lapangan.antrean(true)
                }
            }
        }
    }

    // Coba ulang sinkron maksimal 3 kali, diperiksa tiap 15 detik selama layar Sinkron terbuka.
    private val reconnect = object : Runnable {
        // Reschedules itself every 15 s until stop clears the handler. A sync fires only on
        // Sinkron while idle and with queued rows, so after 3 automatic tries it keeps polling
        // without syncing until attempts are reset.
        override fun run() {
            if (stopped) return
            if (current == "Sinkron" && !busy && valid() && reconnectAttempts < 3 && queued()) {
                reconnectAttempts++
                fx.otomatis()
                sync()
            }
            handler.postDelayed(this, 15000)
        }
    }

    /**
     * True when any row is pending or uncertain. A store read failure counts as nothing queued
     * instead of throwing inside the callbacks.
     */
    private fun queued() = runCatching {
        val r = store.rows()
        KspQueue.pending(r).isNotEmpty() || KspQueue.uncertain(r).isNotEmpty()
    }.getOrDefault(false)

    /**
     * Calls fx.tutup and stops the sub-screens first, then marks the instance stopped, cancels
     * tracked calls and removes handler messages, which ends the reconnect loop. A failure to
     * unregister the network callback is ignored.
     */
    fun stop() {
        fx.tutup()
        wipePin()
        anggota.stop()
        lapangan.stop()
        kritis.stop()
        stopped = true
        calls.forEach { it.cancel() }
        calls.clear()
        handler.removeCallbacksAndMessages(null)
        context = null
        tasks = emptyList()
        paket = null
        if (watching) {
            watching = false
            runCatching { (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(network) }
        }
    }

    /**
     * True while not stopped and valid still holds; every reply handler rechecks it before
     * touching the UI.
     */
    internal fun active() = !stopped && valid()
    internal fun alive() = active()
    internal fun member() = context!!.member
    internal fun origin() = api.scope.origin
    internal fun mutasi() = anggota.mutasi()
    /**
     * Context loaded less than 60 s ago. Example: loaded at 100000 ms, it is fresh until 159999
     * ms; the lower bound of 0 rejects a negative difference.
     */
    internal fun fresh() = active() && context != null && SystemClock.elapsedRealtime() - contextAt in 0L until 60000L

    internal fun note(parent: LinearLayout, text: String) {
        ui.add(parent, ui.text(text, 13f, ui.muted), marginTop = 12)
    }

    /**
     * Writes the status line, announces it for accessibility and shows a toast of the given kind.
     */
    private fun pesan(text: String, jenis: KspFxSpec.Jenis) {
        status?.text = text
        status?.announceForAccessibility(text)
        fx.toast(text, jenis)
    }

    internal fun error(text: String) = pesan(text, KspFxSpec.Jenis.GALAT)

    internal fun ok(text: String) = pesan(text, KspFxSpec.Jenis.OK)

    internal fun info(text: String) = pesan(text, KspFxSpec.Jenis.INFO)

    /**
     * Refuses to start while inactive or busy, so only one request runs at a time. lateinit lets
     * the reply callback remove its own call from calls. On success done runs inside fx.baru, and
     * if it throws the user is told the queue was kept. On failure fail, when given, replaces the
     * default safe error.
     */
    internal fun request(
        path: String,
        payload: JSONObject? = null,
        fail: ((ApiReply) -> Unit)? = null,
        done: (JSONObject) -> Unit
    ) {
        if (!active()) return error("Izin kedaluwarsa. Muat ulang layanan koperasi.")
        if (busy) return info("Tunggu permintaan selesai.")
        busy = true
        status?.text = "Memuat layanan…"
        val muat = fx.mulai(body)
        lateinit var call: Call
        call = api.call(path, payload) { reply ->
            activity.runOnUiThread {
                calls.remove(call)
                busy = false
                muat.selesai()
                if (!active()) return@runOnUiThread
                if (reply.success) {
                    status?.text = ""
                    if (runCatching { fx.baru(muat) { done(reply.json) } }.isFailure)
                        error("Respons atau penyimpanan belum dapat dipastikan. Antrean dipertahankan; jangan membuat transaksi pengganti.")
                } else {
                    // Auth failure: forget permissions and tasks so the next screen must refetch
                    // /context.
                    if (reply.status in setOf(401, 403)) {
                        context = null
                        tasks = emptyList()
                    }
                    if (fail != null) fail(reply) else error(KspContract.safeError(reply))
                }
            }
        }
        calls += call
    }

    /**
     * Light lookup: it has no busy guard and no status text, so it can run next to a request. A
     * 401/403 from /cari/anggota keeps the context, and a throwing done only shows a retry
     * message.
     */
    internal fun peek(path: String, payload: JSONObject? = null, done: (ApiReply) -> Unit) {
        if (!active()) return error("Izin kedaluwarsa. Muat ulang layanan koperasi.")
        val lepas = fx.mulaiRingan()
        lateinit var call: Call
        call = api.call(path, payload) { reply ->
            activity.runOnUiThread {
                calls.remove(call)
                lepas()
                if (!active()) return@runOnUiThread
                if (reply.status in setOf(401, 403) && path != "/cari/anggota") {
                    context = null
                    tasks = emptyList()
                }
                if (runCatching { done(reply) }.isFailure) error("Data belum dapat ditampilkan. Coba lagi.")
            }
        }
        calls += call
    }

    /**
     * False when no context is loaded.
     */
    internal fun boleh(permission: String) = context?.allows(permission) == true

    internal fun tugas() = tasks

    internal fun kolektor() = collector()

    /**
     * Keeps the amount as one-shot prefill, then opens the deposit form for the task.
     */
    internal fun setoran(task: JSONObject, amount: Long?) {
        prefill = amount to null
        collection(task)
    }

    /**
     * Keeps amount and tenor as one-shot prefill, then opens the product list, from which an
     * application form can read them.
     */
    internal fun productsDari(amount: Long?, tenor: Long?) {
        prefill = amount to tenor
        products()
    }

    /**
     * Always refetches /context through request, so it is blocked while busy and refreshes
     * contextAt. done runs only if the new context grants the permission.
     */
    internal fun authorize(permission: String, done: () -> Unit) {
        request("/context") {
            context = KspContext.parse(it, api.scope)
            contextAt = SystemClock.elapsedRealtime()
            if (!context!!.allows(permission)) error("Izin $permission tidak diberikan server.") else done()
        }
    }

    /**
     * Chooses the first screen from the fresh context. A requested destination goes to kritis when
     * member or collector access exists; otherwise member home comes before collector. It also
     * starts the reconnect loop and registers the network callback once; watching stays false if
     * registration throws.
     */
    fun open(tujuan: Pair<String, Long>? = null) {
        page("Koperasi")
        request("/context") {
            context = KspContext.parse(it, api.scope)
            contextAt = SystemClock.elapsedRealtime()
            if (tujuan != null && (context!!.allows("ksp.self") || context!!.allows("ksp.collect"))) {
                kritis.buka(tujuan.first, tujuan.second)
            } else when {
                context!!.allows("ksp.self") -> home()
                context!!.allows("ksp.collect") -> collector()
                else -> error("Akun tidak memiliki layanan anggota/kolektor. Pengurus/teller/kasir memakai layanan web sesuai izin.")
            }
        }
        handler.postDelayed(reconnect, 15000)
        if (!watching) watching = runCatching {
            (activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(network)
        }.isSuccess
    }

    /**
     * Every screen change passes here: PIN fields are cleared, sub-screens leave, current is set
     * and the nav row is built from the context. Before the first /context reply the context is
     * null, so no nav buttons show. Nav taps while busy only show a hint.
     */
    internal fun page(title: String): LinearLayout {
        wipePin()
        anggota.leave()
        lapangan.leave()
        current = title
        activity.protectPersonalCards()
        val b = ui.surface(title, "Koperasi · ${activity.companyName()}", true)
        ui.navigation("Layanan")
        val nav = ui.row()
        listOf("Saldo", "Kartu", "Pinjaman", "Kolektor").filter {
            if (it == "Kolektor") context?.allows("ksp.collect") == true else context?.allows("ksp.self") == true
        }.forEach {
            nav.addView(ui.button(it, false) {
                if (busy) {
                    info("Sedang diproses, tunggu sebentar.")
                } else when (it) {
                    "Saldo" -> home()
                    "Kartu" -> card()
                    "Pinjaman" -> products()
                    else -> collector()
                }
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        ui.add(b, nav, marginTop = 8)
        status = ui.text("", 13f, ui.muted).apply {
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        ui.add(b, status!!, marginTop = 12)
        body = b
        fx.halaman(b, title)
        return b
    }

    internal fun cardText(parent: LinearLayout, title: String, value: String) {
        val c = ui.card()
        ui.add(c, ui.text(title, 13f, ui.muted))
        ui.add(c, ui.text(value, 22f, ui.black, true).apply { gravity = Gravity.END }, marginTop = 8)
        ui.add(parent, c, marginTop = 12)
    }

    /**
     * Member home; its sections render only after ksp.self is confirmed.
     */
    internal fun home() = page("Saldo").let { b ->
        authorize("ksp.self") {
            lapangan.asisten(b, "beranda")
            kritis.barisWaktu(b, false)
            kritis.kartuTier(b)
            ui.option(b, "Notifikasi transaksi", "Setoran, angsuran, pencairan, jatuh tempo dan keputusan pinjaman", "bell", KspActions.homeNotifikasi(this))
            anggota.home(b, KspActions.homeAnggota(this, b))
        }
    }

    internal fun legacyHome(b: LinearLayout) = authorize("ksp.self") { request("/me", done = KspActions.legacyMe(this, b)) }

    /**
     * Throws IllegalArgumentException for a blank string, more than 4096 characters or control
     * characters. Encodes a 512×512 QR matrix and copies it pixel by pixel: opaque black for set
     * modules, opaque white otherwise.
     */
    internal fun qr(parent: LinearLayout, raw: String, label: String) {
        require(raw.isNotBlank() && raw.length <= 4096 && raw.none(Char::isISOControl))
        val matrix = MultiFormatWriter().encode(raw, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        for (y in 0 until 512) for (x in 0 until 512) bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        ui.add(parent, ImageView(activity).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = label
            adjustViewBounds = true
        }, 240, 16)
    }

    private fun card() = page("Kartu anggota").let { b ->
        authorize("ksp.self") { request("/members/card?id=${context!!.member}", done = KspActions.cardDone(this, b)) }
    }

    /**
     * Loads tier and time data for later application forms, then the product list.
     */
    internal fun products() = page("Pinjaman").let { b ->
        authorize("ksp.self") {
            kritis.muatTier { }
            kritis.muatWaktu(false)
            request("/products", done = KspActions.productsDone(this, b))
        }
    }

    /**
     * Builds the application form for one product. Prefill is read once and cleared. Amount and
     * tenor are read through applicationPayload when a button is tapped, so both buttons use the
     * values on screen at that moment.
     */
    internal fun application(product: JSONObject) {
        val b = page("Ajukan & simulasi")
        note(b, "${product.getString("name")} · ${product.getLong("annual_rate_bps")} bps/tahun (100 bps = 1%)")
        note(b, "Plafon ${KspRp.rp(KspContract.integer(product, "min_amount"))} – ${KspRp.rp(KspContract.integer(product, "max_amount"))}; admin ${KspRp.rp(KspContract.integer(product, "admin_fee"))}. Denda ${KspContract.integer(product, "penalty_daily_bps")} bps/hari; tenggang ${KspContract.integer(product, "grace_days")} hari. Hasil akhir dihitung server.")
        val f = NativeForm(activity, ui, b)
        val pre = prefill
        prefill = null
        // Grace note only for a known mode other than tanpa; the period count defaults to 0.
        product.optString("grace_mode").takeIf { it in KspAmortisasi.GRACE && it != "tanpa" }
            ?.let { note(b, "${KspAmortisasi.GRACE.getValue(it)} selama ${product.optInt("grace_periods", 0)} periode awal.") }
        val tier = kritis.tier()
        val batas = tier?.batasUntuk(product.optLong("id"))
        // The tier line shows when the tier has a name or a limit for this product.
        if (tier != null && (tier.nama != null || batas != null))
            note(b, "Tier ${tier.nama ?: "—"}" +
                (batas?.plafonMaks?.let { " · plafon maks ${KspRp.rp(it)}" } ?: "") +
                (batas?.tenorMaks?.let { " · tenor maks $it bulan" } ?: ""))
        val tenors = KspTenor.pilihan(product, batas)
        val amount = KspIsian.nominal(f, "Nominal rupiah bulat", pre?.first?.toString().orEmpty())
        // Starting tenor: the prefilled tenor, else the product default.
        val awal = (pre?.second ?: product.getLong("tenor_months")).toInt()
        // A chooser appears when there are tenor options. It starts at the matching option, else
        // at the last one. Example: options 6, 12 and 24 with start 18 give index 2, so 24 months.
        // With no options a plain tenor field is used instead.
        val tenorPilih = if (tenors.isNotEmpty()) f.choose("Tenor", tenors.map { "$it bulan" }, tenors.indexOf(awal).takeIf { it >= 0 } ?: tenors.lastIndex) else null
        val tenorIsi = if (tenorPilih == null) f.text("Tenor bulan", awal.toString(), true) else null
        val waktu = kritis.waktu()
        // Default start date: the book date from kritis, else the company's today.
        val date = f.date("Tanggal mulai simulasi", waktu?.tanggalBuku ?: activity.companyToday().toString())
        val purpose = f.text("Tujuan pinjaman", multiline = true)
        val result = ui.col()
        ui.add(b, result, marginTop = 16)

        fun payload() = applicationPayload(amount, tenors, product, batas, this, purpose, tenorPilih, tenorIsi)

        // The simulation sends the same payload without member and purpose, and adds start_date
        // normalised through LocalDate.parse, which throws on text that is not an ISO date.
        f.submit("Hitung simulasi dari server") {
            val p = payload()
            p.remove("member_id")
            p.remove("purpose")
            p.put("start_date", LocalDate.parse(date.text.toString()).toString())
            authorize("ksp.self", KspActions.applicationResult(this, p, result))
        }
        val agunan = agunanForm(b)
        f.submit("Kirim pengajuan", KspScreensApplyAction(purpose, agunan, this, amount, tenors, product, batas, tenorPilih, tenorIsi))
    }

    /**
     * Adds the collateral section and returns a reader that turns the entered cards into rows at
     * submit time.
     */
    private fun agunanForm(b: LinearLayout): () -> List<KspAgunan.Baris> {
        ui.add(b, ui.text("Agunan (opsional)", 15f, ui.black, true), marginTop = 20)
        val wadah = ui.col()
        ui.add(b, wadah)
        val baris = mutableListOf<KspScreensAgunanFormIsian>()
        val kosong = ui.text("Tanpa agunan.", 13f, ui.muted)
        ui.add(wadah, kosong, marginTop = 8)
        // Holder so the add handler, which is built before the button exists, can update that same
        // button.
        val tambah = Ref.ObjectRef<TextView>()
        tambah.element = ui.button("Tambah agunan", false, KspScreensAgunanFormTambah(baris, this, wadah, kosong, tambah))
        ui.add(b, tambah.element, marginTop = 10)
        segarAgunan(kosong, baris, tambah)
        return KspScreensAgunanFormBaca(baris, this)
    }

    companion object {
        // Teks kosong tampil bila belum ada agunan; tambah dibatasi 5 kartu yang dinomori ulang.
        internal fun segarAgunan(kosong: TextView, baris: List<KspScreensAgunanFormIsian>, tambah: Ref.ObjectRef<TextView>) {
            kosong.visibility = if (baris.isEmpty()) View.VISIBLE else View.GONE
            // Example: with 5 cards the button is disabled and drawn at half opacity; removing one
            // enables it again.
            tambah.element.isEnabled = baris.size < 5
            tambah.element.alpha = if (tambah.element.isEnabled) 1f else .5f
            baris.forEachIndexed { i, item ->
                ((item.kartu.getChildAt(0) as? TextView)?.text = "Agunan ${i + 1}")
            }
        }
    }

    /**
     * Uploads collaterals one at a time and recurses on the rest after each success, because
     * request allows only one call at once. An empty list means all were saved. On failure a retry
     * button carries the remaining list and shows its size.
     */
    internal fun kirimAgunan(hal: LinearLayout, loanId: Long, sisa: List<KspAgunan.Baris>) {
        if (sisa.isEmpty()) return ok("Pengajuan dan semua agunan tersimpan.")
        val x = sisa.first()
        request("/loans/collaterals", KspAgunan.body(loanId, x), fail = { reply ->
            error("Pengajuan tersimpan, tetapi agunan belum terkirim: ${KspContract.safeError(reply)}")
            val ulang = Ref.ObjectRef<TextView>()
            ulang.element = ui.button("Coba kirim agunan lagi (${sisa.size})", onTap = KspScreensKirimAgunanRemove(this, hal, ulang, loanId, sisa))
            ui.add(hal, ulang.element, marginTop = 12)
        }) {
            // Only an explicit ok:false is rejected; a reply without ok counts as saved.
            if (it.opt("ok") == false) return@request error("Jawaban agunan tidak sah.")
            note(hal, "Agunan tersimpan: ${KspAgunan.JENIS[x.jenis]} · ${x.deskripsi.trim()}")
            kirimAgunan(hal, loanId, sisa.drop(1))
        }
    }

    internal fun loan(id: Long) = page("Angsuran & riwayat").let { b ->
        authorize("ksp.self") { request("/loans/detail?id=$id", done = KspActions.loanDetail(this, id, b)) }
    }

    /**
     * Replaces the box content with the loan status pill, the remaining principal, a count per
     * status and one card per instalment.
     */
    internal fun angsuran(box: LinearLayout, r: KspRiwayat) {
        box.removeAllViews()
        ui.add(box, ui.row().apply {
            addView(KspPil.buat(ui, r.statusLabel, KspAngsuran.warna(KspAngsuran.statusPinjaman(r.status))), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }, marginTop = 12)
        cardText(box, "Sisa pokok (riwayat)", KspRp.rp(r.sisaPokok))
        note(box, KspAngsuran.STATUS.entries.joinToString(" · ", transform = KspScreensAngsuranRingkasan(r)))
        // Ends with a note when the loan has no instalments yet.
        if (r.items.isEmpty()) return note(box, "Belum ada angsuran (pinjaman belum cair).")
        r.items.forEach { a ->
            val c = ui.card()
            ui.add(c, ui.row().apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ui.text("Ke-${a.ke} · jatuh tempo ${KspAngsuran.tanggal(a.jatuhTempo)}", 13f, ui.black, true),
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(KspPil.buat(ui, a.label, KspAngsuran.warna(a.status)), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            })
            ui.add(c, ui.text("Tanggal bayar ${KspAngsuran.tanggal(a.bayar)}\n" +
                "Pokok ${KspRp.rp(a.pokok)} · Bunga ${KspRp.rp(a.bunga)} · Denda ${KspRp.rp(a.denda)}", 13f, ui.muted),
                marginTop = 6)
            c.contentDescription = "Angsuran ke-${a.ke}, ${a.label}"
            ui.add(box, c, marginTop = 8)
        }
    }

    /**
     * An empty list is shown as not included by the server, not as failed payments. Receipt
     * buttons appear only for positive receipt ids.
     */
    internal fun pembayaran(b: LinearLayout, payments: List<JSONObject>) {
        if (payments.isEmpty()) note(b, "Riwayat pembayaran belum disertakan server. Jangan menganggap transaksi belum pasti sebagai gagal.")
        payments.forEach { p ->
            note(b, "${label(p, arrayOf("occurred_at", "created_at"))} · ${label(p, arrayOf("status"))} · ${KspRp.rp(KspContract.integer(p, "amount"))}")
            p.optLong("receipt_id").takeIf { it > 0 }?.let { ui.add(b, ui.button("Struk PDF #$it", false) { receipt(it) }, marginTop = 10) }
        }
    }

    /**
     * No dialog opens while busy or inactive. Confirming re-authorizes with the given permission
     * before submitting, so the check uses the server's current rights.
     */
    internal fun confirm(message: String, path: String, payload: JSONObject, permission: String, setelah: ((JSONObject, LinearLayout) -> Unit)? = null) {
        if (busy || !active()) return
        activity.showAppDialog(AlertDialog.Builder(activity).setTitle("Konfirmasi transaksi")
            .setMessage("$message\nJika jaringan terputus, ulangi isian yang sama; kunci disimpan aman.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Konfirmasi") { _, _ ->
                authorize(permission, KspActions.confirmSubmit(this, path, payload, setelah))
            }.create())
    }

    /**
     * The QRIS block and status button appear only when a payment object exists, and the QR image
     * only for a non-blank string.
     */
    internal fun transaction(item: JSONObject, intentKey: String? = null): LinearLayout =
        page("Status transaksi").also { b ->
            note(b, "Referensi server #${item.getLong("id")}")
            note(b, KspContract.paymentLabel(item))
            item.optJSONObject("payment")?.let { payment ->
                val id = KspContract.integer(payment, "id", 1)
                note(b, "QRIS #$id · berakhir ${label(payment, arrayOf("expires_at"))}")
                payment.optString("qr_string").takeIf { it.isNotBlank() }?.let {
                    qr(b, it, "QRIS pembayaran; periksa status server")
                }
                ui.add(b, ui.button("Periksa status QRIS", false) {
                    authorize("ksp.self", KspActions.transactionCheck(this, id, intentKey, item))
                }, marginTop = 12)
            }
            item.optLong("receipt_id").takeIf { it > 0 }?.let {
                ui.add(b, ui.button("Buka struk PDF server") { receipt(it) }, marginTop = 16)
            }
            ui.add(b, ui.button("Muat saldo & riwayat", false) { home() }, marginTop = 16)
        }

    /**
     * Uses the package in memory first, else the stored one. A read failure gives null, and so
     * does a package whose validity has passed.
     */
    internal fun cachedPaket(): KspPaket? =
        (paket ?: runCatching { store.paket() }.getOrNull())?.takeIf { it.valid(System.currentTimeMillis()) }

    /**
     * Fetches the collector package, saves it to store before keeping it in memory, then calls
     * done with its tasks and batch limit. On failure a 404 retries the older /collector/tasks,
     * status 0 calls offline when given, and anything else shows the error. The nested request
     * works because busy is already cleared when fail runs.
     */
    private fun loadTasks(offline: (() -> Unit)? = null, done: (List<JSONObject>, Int) -> Unit) {
        request("/kolektor/paket", fail = { reply ->
            if (reply.status == 404) request("/collector/tasks", done = KspActions.loadTasksRetry(this, done))
            else if (reply.status == 0 && offline != null) offline()
            else error(KspContract.safeError(reply))
        }) {
            val fetched = KspPaket.parse(it, System.currentTimeMillis())
            store.savePaket(fetched)
            paket = fetched
            done(fetched.tasks(), fetched.batasBatch)
        }
    }

    /**
     * Calls request directly instead of authorize, so a status 0 reply can fall back to the cached
     * package.
     */
    private fun collector() {
        val b = page("Kolektor")

        request("/context", fail = { reply ->
            if (reply.status == 0) collectorOffline(this, b) else error(KspContract.safeError(reply))
        }) {
            context = KspContext.parse(it, api.scope)
            contextAt = SystemClock.elapsedRealtime()
            if (!context!!.allows("ksp.collect")) return@request error("Izin ksp.collect tidak diberikan server.")
            loadTasks(KspScreensCollectorOffline(this, b), KspScreensCollectorRenderAction(this, b))
        }
    }

    /**
     * Field deposit form. The default kind is instalment when the task has a loan, else the
     * mandatory deposit. Changing the kind rebuilds the loan chooser. A photo from camera or
     * gallery is held as base64 in fotoB64 until save.
     */
    internal fun collection(task: JSONObject) {
        val b = page("Setoran lapangan")
        note(b, "${task.getString("member_name")} · tugas #${task.getLong("id")}")
        note(b, "Tunai disimpan terenkripsi di HP. BELUM TERSINKRON — bukan bukti pembayaran server. Izin harus masih berlaku saat pencatatan; setelah kedaluwarsa perlu sambungan untuk validasi ulang.")
        ui.option(b, "Check-in kunjungan", "Catat datang ke rumah anggota ini dengan lokasi GPS", "location") {
            lapangan.checkin(task.optLong("member_id"), task.optLong("id"), task.optString("member_name", "Anggota"))
        }
        val pre = prefill
        prefill = null
        val pinjaman = KspSetoran.pinjaman(tasks, task.optLong("member_id"))
        val f = NativeForm(activity, ui, b)
        val jenis = f.choose("Jenis setoran", KspJenisSetoran.LABELS,
            (if (task.optLong("loan_id") > 0) KspJenisSetoran.ANGSURAN else KspJenisSetoran.WAJIB).ordinal)
        val pilihWadah = ui.col()
        ui.add(b, pilihWadah)
        val pilihPinjaman = Ref.ObjectRef<NativeForm.Selection?>()
        collectionAturPinjaman(pilihWadah, pilihPinjaman, jenis, pinjaman, this, task)
        jenis.view.addTextChangedListener(KspScreensCollectionWatcher(pilihWadah, pilihPinjaman, jenis, pinjaman, this, task))
        val amount = KspIsian.nominal(f, "Nominal", pre?.first?.toString().orEmpty())
        val catatan = f.text("Catatan (boleh kosong)", multiline = true).apply { filters = arrayOf(InputFilter.LengthFilter(255)) }
        ui.add(b, ui.text("Foto (boleh kosong)", 12f, ui.muted, true), marginTop = 16)
        val fotoB64 = Ref.ObjectRef<String?>()
        val cam = ui.col()
        val fst = ui.text("Foto belum ada.", 13f, ui.muted)
        val tFoto = ui.row()

        tFoto.addView(ui.button("Kamera", false) {
            lapangan.foto(cam, "Pratinjau kamera bukti setoran", 1280, KspScreensCollectionPhotoReady(fotoB64, fst))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(6) })
        tFoto.addView(ui.button("Galeri", false) {
            KspGaleri.ambil(activity, 1280, KspScreensCollectionPhotoResult(fotoB64, fst, this))
        }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.dp(6) })
        ui.add(b, tFoto, marginTop = 7)
        ui.add(b, cam)
        ui.add(b, fst, marginTop = 8)
        f.submit("Simpan tunai offline", KspScreensCollectionSave(Ref.BooleanRef(), jenis, task, pinjaman, pilihPinjaman, this, amount, catatan, fotoB64))
    }

    /**
     * Sends the first ready attachment. Success and permanent rejection both mark the row, then
     * continue with the next ready one while lanjut holds, otherwise the queue is shown. A
     * transient failure marks the row and stops. Returns quietly when nothing is ready or no body
     * can be built.
     */
    internal fun kirimLampiran(lanjut: Boolean = true) {
        val r = runCatching { KspLampiran.siap(store.rows()).firstOrNull() }.getOrNull() ?: return
        val id = r.getString("client_id")
        val body = runCatching { KspLampiran.body(r) }.getOrNull() ?: return
        request("/kolektor/lampiran", body, fail = { reply ->
            if (KspLampiran.permanen(reply.status)) {
                runCatching { store.update(KspActions.kirimLampiranPermanen(id, reply)) }
                error("Catatan/foto setoran ditolak server: ${KspContract.safeError(reply)}")
                if (lanjut && KspLampiran.siap(store.rows()).isNotEmpty()) kirimLampiran() else queue()
            } else {
                runCatching { store.update(KspActions.kirimLampiranGagal(id, reply)) }
                if (reply.status == 404) info("Server belum menerima lampiran setoran; catatan/foto tetap tersimpan dan dikirim nanti.")
                else error("Lampiran setoran belum terkirim: ${KspContract.safeError(reply)}")
            }
        }) {
            if (runCatching { store.update(KspActions.kirimLampiranOk(id, it)) }.isFailure) return@request error("Jawaban lampiran tidak sesuai.")
            if (lanjut && KspLampiran.siap(store.rows()).isNotEmpty()) kirimLampiran() else queue()
        }
    }

    /**
     * Clears each PIN field before dropping the list.
     */
    private fun wipePin() { pinInputs.forEach(KspPinInput::clear); pinInputs = emptyList() }
    /**
     * Server time when known, else device time, as local time in Asia/Jakarta.
     */
    internal fun pinNow() = (activity.serverNow() ?: Instant.now())
        .atZone(ZoneId.of("Asia/Jakarta")).toLocalDateTime()
    internal fun pin(flash: String? = null) = page("PIN belanja").let { b ->
        authorize("ksp.self") { request("/pin", done = KspActions.pinDone(this, b, flash)) }
    }

    /**
     * Rebuilds the sync screen from stored rows: totals per state, then one card per row with
     * attachment and sync state. Accepted or duplicate rows with a receipt get a PDF button, and
     * rejected rows get a resend button. A missing local_status counts as pending.
     */
    internal fun queue() {
        val b = page("Sinkron")
        val rows = store.rows()
        if (rows.isEmpty()) note(b, "Belum ada catatan lapangan.")
        val n = KspQueue.counts(rows)
        if (rows.isNotEmpty()) note(b,
            "Menunggu ${n["pending"] ?: 0} · terkirim-belum-pasti ${n["sending"] ?: 0} · " +
                "diterima ${n["accepted"] ?: 0} · duplikat ${n["duplicate"] ?: 0} · " +
                "ditolak ${n["rejected"] ?: 0}"
        )
        rows.forEach { r ->
            val state = r.optString("local_status", "pending")
            val ack = r.optJSONObject("ack")
            cardText(b, "${KspSetoran.jenisLabel(r)} · tugas #${r.optLong("assignment_id")} · " +
                r.optString("occurred_at"), KspRp.rp(KspContract.integer(r, "amount", 1)))
            // Attachment states other than pending, rejected and sent add no note.
            when (r.optString("local_lampiran")) {
                "pending" -> note(b, "Catatan/foto: menunggu dikirim sesudah setoran diterima" +
                    (r.optString("local_lampiran_err").takeIf(String::isNotBlank)?.let { " · terakhir gagal: $it" }.orEmpty()))
                "rejected" -> note(b, "Catatan/foto: ditolak server${r.optString("local_lampiran_err").takeIf(String::isNotBlank)?.let { " · $it" } ?: ""}. Setoran tetap tercatat.")
                "sent" -> note(b, "Catatan/foto: terkirim")
            }
            note(b, when (state) {
                "accepted" -> "Diterima server${ack?.optLong("receipt_id")?.takeIf { it > 0 }?.let { " · struk #$it" }.orEmpty()}"
                "duplicate" -> "Duplikat: server sudah mencatat kunci ini sebelumnya (tidak dobel)."
                "rejected" -> "DITOLAK: ${ack?.let { label(it, arrayOf("error"), "")?.takeIf(String::isNotBlank) } ?: ack?.let { label(it, arrayOf("code"), "") } ?: "tanpa alasan"}"
                "sending" -> "Terkirim, jawaban server belum pasti. Dicek lewat /kolektor/cek sebelum dikirim ulang (kunci sama)."
                "pending" -> "BELUM TERSINKRON — bukan bukti pembayaran server"
                else -> "Status: $state"
            } + "\nID: ${r.getString("client_id")}")
            ack?.optLong("receipt_id")?.takeIf { it > 0 && state in setOf("accepted", "duplicate") }?.let {
                ui.add(b, ui.button("PDF server #$it", false) { receipt(it) }, marginTop = 10)
            }
            // Resend keeps the same client_id; store.retry is followed by a re-render, and any
            // failure in either is reported.
            if (state == "rejected") ui.add(b, ui.button("Kirim ulang (kunci sama) setelah diperbaiki di server", false) {
                activity.showAppDialog(AlertDialog.Builder(activity)
                    .setTitle("Kirim ulang catatan ditolak?")
                    .setMessage("Catatan dikirim lagi dengan kunci idempotensi yang sama. Lakukan hanya bila penyebab penolakan sudah diselesaikan.")
                    .setNegativeButton("Batal", null)
                    .setPositiveButton("Kirim ulang") { _, _ ->
                        if (runCatching { store.retry(r.getString("client_id")); queue() }.isFailure)
                            error("Antrean tidak dapat diubah.")
                    }.create())
            }, marginTop = 10)
        }
        note(b, "Ditolak tetap tersimpan, tidak dikirim otomatis lagi. Pending/tidak pasti memakai UUID yang sama. Penugasan dan izin divalidasi ulang sebelum kirim; tidak ada pengurangan saldo lokal. Sinkron otomatis saat jaringan kembali dan coba ulang maksimal 3 kali setiap 15 detik selama layar ini aktif. Antrean tetap tersimpan terenkripsi walau keluar akun.")
        // A manual sync also resets the automatic attempt count.
        ui.add(b, ui.button("Sinkronkan maksimal 100 catatan") {
            reconnectAttempts = 0
            sync()
        }, marginTop = 16)
        val lamp = KspLampiran.siap(rows).size
        if (lamp > 0) ui.add(
            b, ui.button("Kirim catatan/foto tertunda ($lamp)", false) {
                if (busy) info("Sedang diproses, tunggu sebentar.")
                else authorize("ksp.collect") { kirimLampiran() }
            }, marginTop = 12
        )
        ui.add(b, ui.button("Muat ulang antrean", false) {
            if (busy) info("Sedang diproses, tunggu sebentar.") else queue()
        }, marginTop = 12)
    }

    /**
     * Uncertain rows are checked first through /kolektor/cek; only when there are none does it go
     * straight to send.
     */
    private fun sync() {
        authorize("ksp.collect") {
            val unsure = KspQueue.uncertain(store.rows())
            if (unsure.isEmpty()) return@authorize send()
            request("/kolektor/cek", KspQueue.cekBody(store.rows()),
                fail = KspActions.syncFail(this, unsure), done = KspActions.syncDone(this))
        }
    }

    /**
     * Reloads tasks and keeps pending rows whose assignment and member match an active task, and
     * for loan.repay also the loan. The batch is the server limit clamped to 1..KspQueue.BATCH, so
     * a limit of 0 still sends one row. Rows are marked sending before the request, so an
     * interrupted call leaves them in the sent-but-uncertain state that the next sync checks.
     */
    internal fun send() = loadTasks { list, limit ->
        tasks = list
        val destination = KspQueue.pending(store.rows()).filter { r ->
            tasks.any { t ->
                t.optLong("id") == r.optLong("assignment_id") && t.optLong("member_id") == r.optLong("member_id") &&
                    (r.optString("operation") != "loan.repay" || t.optLong("loan_id") == r.optLong("loan_id"))
            }
        }
        val eligible = destination.take(limit.coerceIn(1, KspQueue.BATCH))
        // When nothing matches, the queue is redrawn first and then the error is shown on it.
        if (eligible.isEmpty()) {
            queue(); error("Tidak ada catatan menunggu yang cocok dengan penugasan aktif. Catatan tetap disimpan; hubungi pengelola bila penugasan dicabut.")
        } else {
            val ids = eligible.map { it.getString("client_id") }.toSet()
            store.markSending(ids)
            request("/sync", KspQueue.wire(eligible), fail = KspActions.sendFail(this, ids), done = KspActions.sendDone(this, eligible, ids))
        }
    }

    /**
     * Receipts use collector permission when it is granted, else member permission.
     */
    private fun receipt(id: Long) {
        val permission = if (context?.allows("ksp.collect") == true) "ksp.collect" else "ksp.self"
        pdfCetak(permission, id, "Struk KSP $id") { api.pdf(id, it) }
    }

    internal fun pdf(path: String, judul: String) {
        pdfCetak("ksp.self", 0, judul) { api.pdfPath(path, it) }
    }

    /**
     * PDF download outside request: it sets busy itself and tracks the call so stop can cancel it.
     * Path-based PDFs pass id 0.
     */
    private fun pdfCetak(
        permission: String,
        id: Long,
        judul: String,
        unduh: ((ApiReply, ByteArray?) -> Unit) -> okhttp3.Call,
    ) {
        authorize(permission) {
            if (!active()) return@authorize
            if (busy) return@authorize info("Sedang diproses, tunggu sebentar.")
            busy = true
            val muat = fx.mulai(null)
            val call = unduh(KspActions.pdfCetakCall(this, muat, id, judul, permission))
            calls += call
        }
    }
}

/**
 * Builds the loan payload from the current form text. The tenor comes from the selected option,
 * throwing Pilih tenor. when the index is out of range, or else from the text field. Tier checks
 * run only when options exist. A blank purpose becomes Simulasi. A loaded context is required.
 */
internal fun applicationPayload(
    amount: EditText, tenors: List<Int>, product: JSONObject, batas: KspTier.Batas?, screens: KspScreens,
    purpose: EditText, tenorPilih: NativeForm.Selection?, tenorIsi: EditText?,
): JSONObject {
    val principal = KspNominal.parse(amount.text.toString())
    val tn = if (tenorPilih != null) {
        (tenors.getOrNull(tenorPilih.index) ?: throw IllegalArgumentException("Pilih tenor.")).toLong()
    } else {
        KspContract.amount(tenorIsi!!.text.toString())
    }
    if (tenors.isNotEmpty()) KspTenor.periksa(product, tn, principal, batas)
    return KspContract.apply(
        screens.context!!.member,
        product.getLong("id"),
        principal,
        tn,
        purpose.text.toString().ifBlank { "Simulasi" }
    )
}

/**
 * Sets tasks and draws the collector home: helpers, a source note from the from argument, one
 * option per task and the queue button.
 */
internal fun collectorRender(screens: KspScreens, b: LinearLayout, list: List<JSONObject>, from: String) = with(screens) {
    tasks = list
    lapangan.asisten(b, "kolektor")
    kritis.barisWaktu(b, true)
    lapangan.menuKolektor(b)
    note(b, from)
    if (tasks.isEmpty()) note(b, "Tidak ada tugas kolektor dari server.")
    tasks.forEach { t ->
        ui.option(
            b,
            t.optString("member_name", "Anggota"),
            (t.optString("due_date").takeIf(String::isNotBlank)?.let { "$it · " }
                .orEmpty()) + KspRp.rp(t.optLong("amount_due", 0)),
            "wallet",
            KspScreensCollectorRenderTask(this, t)
        )
    }
    ui.add(b, ui.button("Antrean, sinkron & struk", false, KspActions.collectorAntrean(this)), marginTop = 16)
}

/**
 * Offline view from a valid cached package, else an error asking the user to reconnect.
 */
internal fun collectorOffline(screens: KspScreens, b: LinearLayout) {
    val p = screens.cachedPaket() ?: return screens.error("Tidak ada sambungan dan paket tugas lokal belum ada/kedaluwarsa (>24 jam). Sambungkan lalu muat ulang.")
    collectorRender(screens, b, p.tasks(), "Mode OFFLINE: paket tugas diunduh ${p.serverTime} (berlaku ${p.berlakuJam} jam).")
}

// Pilihan pinjaman hanya muncul untuk angsuran bila anggota punya lebih dari satu pinjaman.
internal fun collectionAturPinjaman(
    pilihWadah: LinearLayout, pilihPinjaman: Ref.ObjectRef<NativeForm.Selection?>, jenis: NativeForm.Selection,
    pinjaman: List<JSONObject>, screens: KspScreens, task: JSONObject,
) {
    // Clears the container first so repeated calls replace the old chooser.
    pilihWadah.removeAllViews()
    pilihPinjaman.element = if (KspJenisSetoran.entries.getOrNull(jenis.index) == KspJenisSetoran.ANGSURAN && pinjaman.size > 1)
        NativeForm(screens.activity, screens.ui, pilihWadah).choose("Pinjaman",
            pinjaman.map { "Pinjaman #${it.optLong("loan_id")}" +
                (it.optLong("amount_due").takeIf { v -> v > 0 }?.let { v -> " · tagihan ${KspRp.rp(v)}" }.orEmpty()) },
            pinjaman.indexOfFirst { it.optLong("loan_id") == task.optLong("loan_id") })
    else null
}

/**
 * KB estimate from base64 length: length × 3 / 4 bytes, then / 1024 with integer division.
 * Example: 136534 characters give 102400 bytes, so 100 KB.
 */
internal fun collectionFotoSiap(fotoB64: Ref.ObjectRef<String?>, fst: TextView, x: String) {
    fotoB64.element = x
    fst.text = "Foto siap (${x.length * 3 / 4 / 1024} KB). Dikirim sesudah setoran diterima server."
}

// Boleh mencatat bila izin baru diperiksa, atau tugas ada di paket lokal yang masih berlaku.
internal fun collectionAllowed(screens: KspScreens, t: JSONObject): Boolean {
    // The package match compares whole JSON text, so a task matches only if the same fields
    // serialise in the same order.
    if (screens.fresh() && screens.context?.allows("ksp.collect") == true) return true
    return screens.cachedPaket()?.tasks()?.any { it.toString() == t.toString() } == true
}
