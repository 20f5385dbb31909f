/*
 * Builds the field-officer screens: member visit check-in, loan survey forms, document photo
 * reading and the typed or spoken assistant, all inside one shared page host s. Visit check-ins
 * are written to the local store first and then sent one at a time. A shared sending flag and the
 * shared once key holder keep sends from being doubled. Location lookups and the speech recognizer
 * are single-slot resources: starting a new one cancels the previous one through lokasiBatal or
 * speech. The camera, location and mic are released through leave(), and stop() also closes the
 * camera and clears the once keys. The companion object holds the survey form builders, which take
 * the KspLapangan instance explicitly and run with it as receiver.
 */
package id.fenrorel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.jvm.internal.Ref

import org.json.JSONObject

/**
 * Layar-layar yang dipakai KOLEKTOR: kunjungan, survei, dokumen, dan asisten.
 *
 * Check-in disimpan di HP dulu lalu dikirim, foto dikompres di HP, dan lokasi
 * dicoba dari cache lebih dulu. Hasil baca dokumen diisi ke kolom yang
 * petugas periksa dan ubah sendiri sebelum menyimpan.
 */
internal class KspLapangan(
  internal val s: KspScreens,
  internal val activity: MainActivity,
  internal val ui: NativeUi,
  internal val store: KspStore,
) {
  /**
   * Main-thread handler shared by the search debounce and the location timeout; leave() removes
   * every pending callback on it, so neither can fire after the screen changes.
   */
  internal val handler = Handler(Looper.getMainLooper())
  /**
   * The only live recognizer; dengar() destroys the previous one before creating another, so at
   * most one listens at a time.
   */
  private var speech: SpeechRecognizer? = null
  /**
   * Cancels the location attempt in progress (removes updates and the timeout); it is set only
   * after updates were requested, and lokasi() or lokasiPakai() invoke it before a new attempt or
   * once a fix is used.
   */
  private var lokasiBatal: (() -> Unit)? = null

  // Kamera in-app bersama.
  private val camera = KspCamera(activity, ui, s.fx)

  // Kunci kirim bersama.
  internal val once = KspOnce()
  /**
   * Guards kirimSemua(): while true, each new call returns at once, so repeated taps cannot start
   * a second send chain.
   */
  internal var sending = false

  /** Dipanggil host saat keluar dari salah satu fitur ini. */
  fun stop() {
    // Resources are released first, then the camera is closed and the once keys are cleared, so a
    // later session starts with no stale send keys.
    leave()
    camera.close()
    once.clear()
  }

  /** Lepas sumber daya (kamera, lokasi, mic) saat layar diganti. */
  fun leave() {
    camera.stop()
    lokasiBatal?.invoke()
    lokasiBatal = null
    // destroy() is wrapped so a recognizer that already failed cannot break the screen change.
    runCatching { speech?.destroy() }
    speech = null
    // Passing null removes every callback and message on this handler, including a pending member
    // search and the 25-second location timeout.
    handler.removeCallbacksAndMessages(null)
  }

  internal fun note(b: LinearLayout, t: String) {
    s.note(b, t)
  }

  /** SHA-256 dalam heksadesimal. */
  internal fun sha(x: String): String =
    MessageDigest.getInstance("SHA-256").digest(x.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

  internal fun ok(t: String) {
    s.ok(t)
  }

  /** Daftar utama KOLEKTOR: check-in, survei, dan dokumen. */
  fun menuKolektor(b: LinearLayout) {
    // If the queue cannot be read, the count falls back to 0, which hides both the pending suffix
    // and the resend option.
    val antrean = runCatching { KspKunjungan.pending(store.kunjungan()).size }.getOrDefault(0)
    ui.option(
      b,
      "Check-in kunjungan",
      "Catat datang ke rumah anggota dengan lokasi GPS" +
        (if (antrean > 0) " · $antrean menunggu dikirim" else ""),
      "location",
      KspLapanganMenuKolektorCheckin(this),
    )
    ui.option(b, "Survei pinjaman", "Isi survei rumah/usaha untuk pengajuan pinjaman", "home") { survei() }
    ui.option(b, "Foto dokumen → isi otomatis", "Foto KTP, KK, slip gaji atau jaminan", "camera") { dokumen(null) }

    if (antrean > 0) {
      // Opens the saved-visits list with kirim=true, so sending starts as soon as the list is
      // shown.
      ui.option(b, "Kirim kunjungan tertunda", "$antrean kunjungan belum terkirim", "send") { this.antrean(true) }
    }
  }

  /** Banner demo/sandbox: data contoh, belum dari server. */
  fun demo(parent: LinearLayout, teks: String = "Demo/Sandbox — data contoh, belum dari server") {
    parent.addView(
      ui.text(teks, 12f, KspSandbox.INK, true).apply {
        // A corner radius of 999 dp is larger than the label height, so the banner draws as a
        // pill.
        background = ui.shape(KspSandbox.BG, 999)
        setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(6))
        contentDescription = "Mode demo sandbox. $teks"
      },
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = ui.dp(8) },
    )
  }

  /** Tanda "diisi otomatis" tepat di bawah kolom yang diisi dari hasil baca. */
  internal fun otomatis(parent: LinearLayout, field: EditText) {
    // The tag is inserted at index i + 1, so the field must be a direct child of parent; otherwise
    // indexOfChild gives -1 and nothing is added.
    val i = parent.indexOfChild(field)
    if (i < 0) return
    val t = ui.text("diisi otomatis — periksa", 11f, ui.blue, true).apply {
      contentDescription = "Kolom ini diisi otomatis, periksa lagi"
    }
    parent.addView(
      t,
      i + 1,
      LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = ui.dp(4) },
    )
    field.addTextChangedListener(
      object : android.text.TextWatcher {
        override fun beforeTextChanged(c: CharSequence?, st: Int, co: Int, a: Int) = Unit

        override fun onTextChanged(c: CharSequence?, st: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(e: android.text.Editable) {
          // The tag hides only when the text changes while the field has focus, so the code that
          // fills the field (which runs without focus) leaves the tag visible until the officer
          // types.
          if (field.hasFocus()) t.visibility = View.GONE
        }
      },
    )
  }

  // ─── cari anggota ──────────────────────────────────────────────────────────

  /** Cari anggota berdasarkan nama / no anggota / HP / 4 angka akhir NIK. */
  fun cariAnggota(pilih: (KspCariAnggota) -> Unit) {
    val b = s.page("Cari anggota")
    note(b, "Ketik nama, nomor anggota, 4 angka akhir NIK, atau nomor HP.")

    val q = ui.field("Nama / no anggota / NIK / HP")
    ui.add(b, q, bottomDp = 12)
    val hasil = ui.col()
    ui.add(b, hasil, bottomDp = 8)

    // Single-cell array used as a mutable counter captured by the Runnable; each search run bumps
    // it and remembers its own number m.
    val versi = intArrayOf(0)
    val cari = Runnable {
      // KspCari.path returns null for input it rejects; the note below asks for at least 2
      // characters in that case.
      val path = KspCari.path(q.text.toString())
      versi[0]++
      val m = versi[0]
      hasil.removeAllViews()
      if (path == null) {
        note(hasil, "Ketik minimal 2 huruf.")
        return@Runnable
      }
      note(hasil, "Mencari…")
      s.peek(path) { v ->
        if (m != versi[0]) return@peek // ketikan yang lebih baru sudah jalan
        hasil.removeAllViews()
        if (!v.success) {
          note(hasil, "Pencarian gagal. Coba lagi.")
          return@peek
        }
        val rows = KspCari.parse(v.json)
        if (rows.isEmpty()) {
          note(hasil, "Tidak ada anggota cocok.")
          return@peek
        }
        // Each match becomes one tappable row; tapping it hands the member to pilih.
        rows.forEach { baris(hasil, it, pilih) }
      }
    }
    q.addTextChangedListener(
      object : android.text.TextWatcher {
        override fun beforeTextChanged(c: CharSequence?, st: Int, co: Int, a: Int) = Unit

        override fun onTextChanged(c: CharSequence?, st: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(e: android.text.Editable) {
          // Debounce: every edit cancels the pending search and schedules a new one 300 ms later,
          // so one search runs after the officer pauses typing.
          handler.removeCallbacks(cari)
          handler.postDelayed(cari, 300)
        }
      },
    )
    q.requestFocus()
  }

  internal fun baris(p: LinearLayout, m: KspCariAnggota, pilih: (KspCariAnggota) -> Unit) {
    ui.option(
      p,
      m.nama,
      listOf(m.no, m.wilayah.ifBlank { m.alamat }, m.hp).filter { it.isNotBlank() }.joinToString(" · "),
      "user",
    ) { pilih(m) }
  }

  // ─── check-in kunjungan ────────────────────────────────────────────────────

  /**
   * Check-in datang ke rumah anggota [member]; [task] mengaitkannya ke tugas
   * setoran bila ada. [nominalAwal] mengisi uang diterima dan memilih hasil
   * pertama; [contoh] menandai anggota contoh (Demo/Sandbox).
   */
  fun checkin(member: Long, task: Long?, nama: String, nominalAwal: Long? = null, contoh: Boolean = false) {
    val b = s.page("Check-in kunjungan")
    if (contoh) demo(b, "Demo/Sandbox — anggota contoh; check-in tidak disimpan/dikirim")
    s.cardText(b, "Anggota", nama)

    val stLokasi = ui.text("Lokasi belum diambil.", 13f, ui.muted)
    // Single-slot holder the location callbacks write into; simpan() reads it, so the last fix
    // received wins.
    val titik = arrayOfNulls<KspTitik>(1)
    val btnLokasi = ui.button("Ambil lokasi", false) { lokasi(stLokasi) { titik[0] = it } }
    ui.add(b, btnLokasi, bottomDp = 12)
    ui.add(b, stLokasi, bottomDp = 8)

    val f = NativeForm(activity, ui, b)
    val hasilKeys = KspKunjungan.HASIL.keys.toList()
    val hasilVals = KspKunjungan.HASIL.values.toList()
    // Index 0 is preselected only when a starting amount is given; otherwise -1 leaves the choice
    // empty, and simpan() then refuses to continue.
    val hasil = f.choose("Hasil kunjungan", hasilVals, if (nominalAwal != null) 0 else -1)
    val nominal = KspIsian.nominal(f, "Uang diterima (rupiah, bila bayar)", nominalAwal?.toString() ?: "")
    val catatan = f.text("Catatan (boleh kosong)", multiline = true)

    // Foto rumah/bukti, opsional; dibawa bersama check-in.
    val fotoData = arrayOfNulls<String>(1)
    val fotoKotak = ui.col()
    val fotoStatus = ui.text("Foto belum ada (boleh tanpa foto).", 13f, ui.muted)
    val btnFoto = ui.button("Foto rumah / bukti (opsional)", false) {
      foto(fotoKotak, "Pratinjau kamera foto rumah", 900) { b64 ->
        fotoData[0] = b64
        fotoStatus.text = "Foto tersimpan."
      }
    }
    ui.add(b, btnFoto, bottomDp = 16)
    ui.add(b, fotoKotak)
    ui.add(b, fotoStatus, bottomDp = 8)

    // Lokasi langsung dicoba agar petugas tinggal memilih hasil.
    lokasi(stLokasi) { titik[0] = it }

    fun simpan() {
      val t = titik[0]
      if (t == null) {
        s.error("Ambil lokasi dulu.")
        return
      }
      val idx = hasil.index
      if (idx < 0) {
        s.error("Pilih hasil kunjungan.")
        return
      }
      // The amount is kept only when the chosen outcome key is "bayar"; for any other outcome it
      // is dropped even if the field was filled.
      val uang = if (hasilKeys[idx] == "bayar") nominal.text.toString() else ""
      konfirmasi(
        "Simpan check-in?",
        listOf(
          "Anggota" to nama.ifBlank { "—" },
          "Hasil" to hasilVals[idx],
          "Uang" to if (uang.isNotBlank()) KspRp.rp(KspNominal.parse(uang)) else "—",
          "Lokasi" to t.teks(),
        ),
      ) {
        // Sample members stop here, after the confirmation, so nothing is stored or sent in demo
        // mode.
        if (contoh) {
          ok("Check-in contoh tidak disimpan (Demo/Sandbox).")
          return@konfirmasi
        }
        val wire = runCatching {
          // Builds the stored record; if it throws, its message (or a generic one) is shown and
          // nothing is queued.
          KspKunjungan.baris(member, task, t, KspTime.now(), hasilKeys[idx], catatan.text.toString(),
            if (uang.isNotBlank()) KspNominal.parse(uang) else null, fotoData[0], nama)
        }.getOrElse { error ->
          s.error(error.message ?: "Check-in tidak bisa disimpan di HP ini.")
          return@konfirmasi
        }
        // The record is written to the phone before any network call, so a failed send leaves it
        // queued for the next try.
        store.addKunjungan(wire)
        ok("Disimpan di HP. Akan dikirim saat ada sinyal.")
        // Sending starts right away; kirimSemua returns without effect when a send is already
        // running.
        kirimSemua(b)
      }
    }

    f.submit("Simpan check-in", ::simpan)

    note(b, "Check-in tersimpan di HP dulu, lalu terkirim otomatis saat ada sinyal. Kunci kirim tetap sama, jadi tidak tercatat dua kali.")
  }

  /**
   * Dialog konfirmasi bersama: ringkasan baris per baris, tombol Ubah menutup
   * dialog tanpa aksi, tombol Ya menjalankan [ya].
   */
  fun konfirmasi(judul: String, baris: List<Pair<String, String>>, ya: () -> Unit) {
    activity.showAppDialog(
      AlertDialog.Builder(activity)
        .setTitle(judul)
        .setMessage(baris.joinToString("\n") { (k, v) -> "$k: $v" } + "\n\nBenar?")
        .setNegativeButton("Ubah", null)
        .setPositiveButton("Ya, benar") { _, _ -> ya() }
        .create(),
    )
  }

  /** Layar "kunjungan tersimpan": daftar antrean + status kirim. [kirim] langsung mengirim. */
  fun antrean(kirim: Boolean = false) {
    val b = s.page("Kunjungan tersimpan")
    // A read failure shows an error and continues with an empty list, so the screen still opens
    // with its send button.
    val rows = runCatching { store.kunjungan() }.getOrElse {
      s.error("Antrean tidak terbaca.")
      emptyList()
    }
    if (rows.isEmpty()) note(b, "Belum ada kunjungan tersimpan.")
    // The newest entries come first and at most 50 are listed; older ones stay in the queue but
    // are not shown.
    rows.asReversed().take(50).forEach { r ->
      val nama = r.optString("member_nama", "Anggota")
      val hasilTeks = KspKunjungan.HASIL[r.optString("hasil")] ?: ""
      val judul = "$nama · $hasilTeks"
      // An ISO-style timestamp such as yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm: the T is
      // replaced and the text cut after 16 characters.
      val waktu = r.optString("waktu_hp").replace('T', ' ').take(16)
      val status = KspKunjungan.label(r)
      ui.option(b, judul, "$waktu · $status", "location") {}
    }
    ui.add(b, ui.button("Kirim sekarang") { kirimSemua(b) }, bottomDp = 16)
    if (kirim) kirimSemua(b)
  }

  /** Kirim antrean check-in yang tersisa, satu per satu. */
  internal fun kirimSemua(b: LinearLayout) {
    if (sending) return
    // Any error reading the queue counts as an empty queue, which reports that all visits were
    // sent.
    val p = runCatching { KspKunjungan.pending(store.kunjungan()).firstOrNull() }.getOrNull()
    if (p == null) {
      s.info("Semua kunjungan sudah terkirim.")
      return
    }
    // Set before the request goes out, so a tap made while the reply is pending returns early at
    // the sending check.
    sending = true
    s.info("Mengirim kunjungan…")
    // Only the oldest pending entry is sent. It is marked by client_id only after the server
    // answers, and then the next one is sent. A failure stops the chain and leaves the rest
    // queued.
    s.peek("/kunjungan/checkin", KspKunjungan.wire(p), KspLapanganKirimSemuaBalas(this, p, b))
  }

  /** Apakah ada kunjungan tertunda. */
  fun adaTertunda(): Boolean = runCatching { KspKunjungan.pending(store.kunjungan()).isNotEmpty() }.getOrDefault(false)

  // ─── survei pinjaman ───────────────────────────────────────────────────────

  fun survei() {
    val b = s.page("Survei pinjaman")
    // Loads the survey queue; the two handler objects get the failure and the list, and both draw
    // into page b.
    s.request("/survei/antrean", null, KspLapanganSurveiAntreanGagal(this, b), KspLapanganSurveiAntrean(this, b))
  }

  internal fun itemAntre(b: LinearLayout, a: KspSurveiAntre, demo: Boolean) {
    // Any status other than "selesai" or "draf", including an empty one, is shown as not yet
    // surveyed.
    val status = when (a.status) {
      "selesai" -> "Sudah disurvei"
      "draf" -> "Draf tersimpan"
      else -> "Belum disurvei"
    }
    val wajib = if (a.wajib) " · wajib survei" else ""
    ui.option(
      b,
      a.nama,
      "${KspRp.rp(a.amount)} · ${a.produk.ifBlank { "Pinjaman" }} · $status$wajib",
      "home",
    ) { surveiForm(a, demo) }
  }

  /** Formulir survei untuk SATU pinjaman; data lama muncul bila sudah draf/selesai. */
  internal fun surveiForm(a: KspSurveiAntre, demo: Boolean) {
    val b = s.page("Form survei")
    if (demo) demo(b)
    s.cardText(b, a.nama, KspRp.rp(a.amount))
    if (a.alamat.isNotBlank()) note(b, a.alamat)

    if (demo) {
      // Demo entries skip the server and draw an empty form, with no saved item.
      surveiFormRender(this, b, demo, a, null)
      return
    }

    // Loads any saved draft or finished survey for this loan, so the form opens filled with
    // earlier answers.
    s.request("/survei?loan_id=${a.loanId}", null, KspLapanganSurveiFormReply(this, b, demo, a), KspLapanganSurveiFormItem(a, this, b, demo))
  }

  // ─── baca dokumen ─────────────────────────────────────────────────────────

  /**
   * Foto dokumen untuk dibaca. [jenis] null = tanya jenisnya dulu;
   * [isi] opsional menerima data yang sudah diperiksa petugas.
   */
  fun dokumen(jenis: String?, isi: ((KspDokumenHasil) -> Unit)? = null) {
    val b = s.page("Foto dokumen")
    note(b, "Foto dokumen, lalu kolom terisi otomatis. Periksa dan ubah bila perlu. Foto tidak disimpan oleh fitur ini.")

    val kamera = ui.col()
    val hasil = ui.col()
    if (jenis != null) {
      // With a known type, one button opens the camera straight away for that type.
      ui.add(b, ui.button("Foto ${KspDokumen.JENIS[jenis]}") { ambil(kamera, hasil, isi, jenis) }, bottomDp = 12)
    } else {
      KspDokumen.JENIS.forEach { (j, label) ->
        ui.option(b, "Foto $label", when (j) {
          "ktp" -> "Isi data diri dari KTP"
          "kk" -> "Isi data keluarga"
          "slip_gaji" -> "Isi penghasilan"
          else -> "Isi data jaminan"
        }, "camera") { ambil(kamera, hasil, isi, j) }
      }
    }
    ui.add(b, kamera)
    ui.add(b, hasil, bottomDp = 12)
  }

  internal fun ambil(kamera: LinearLayout, hasil: LinearLayout, isi: ((KspDokumenHasil) -> Unit)?, jenis: String) {
    // Documents are captured at up to 1280 px on the longest side, larger than the 900 px used for
    // house photos.
    foto(kamera, "Pratinjau kamera ${KspDokumen.JENIS[jenis]}", 1280, KspLapanganDokumenBaca(hasil, this, jenis, isi))
  }

  internal fun tampil(hasil: LinearLayout, h: KspDokumenHasil, isi: ((KspDokumenHasil) -> Unit)?) {
    // The manual-entry note appears only when the server reports no AI and returns no fields; if
    // data came back without AI, the fields are still shown.
    if (!h.ai && h.data.isEmpty()) {
      note(hasil, "AI belum aktif di server. Isi data manual.")
      return
    }
    note(
      hasil,
      "${KspDokumen.JENIS[h.jenis]} terbaca${if (h.yakin > 0.0) " (yakin ${(h.yakin * 100).toInt()}%)" else ""}.",
    )
    h.peringatan.forEach { note(hasil, "Perhatian: $it") }

    // Kolom bisa disunting sebelum dipakai.
    val f = NativeForm(activity, ui, hasil)
    // mapValues keeps the key order of h.data, so the fields appear in the server's order, each
    // with the "filled automatically" tag below it.
    val fields = LinkedHashMap(h.data.mapValues { (k, v) ->
      f.text(KspDokumen.label(k), v).also { otomatis(hasil, it) }
    })
    if (isi != null) {
      f.submit("Pakai data ini", {
        // The caller receives a copy of the result whose values are the edited and trimmed field
        // texts, not the raw reading.
        isi(tampilHasil(h, fields))
      })
      return
    }
    if (h.jenis == "ktp" || h.jenis == "kk") {
      val nama = h.data["nama"] ?: h.data["kepala_keluarga"]
      // The match button appears only for users allowed ksp.collect and only when a name or
      // head-of-family value was read.
      if (s.boleh("ksp.collect") && nama != null) {
        ui.add(hasil, ui.button("Cocokkan dengan anggota terdaftar", false) { cariAnggota(BukaAnggota(this)) }, bottomDp = 12)
      }
      note(hasil, "Pendaftaran anggota baru disimpan oleh pengurus di web Pusaka (menu Anggota → Foto KTP).")
    } else {
      // Documents other than ktp and kk (slip_gaji and any others) get a button that passes the
      // edited fields on to the loan handler.
      ui.add(hasil, ui.button("Pakai untuk pengajuan pinjaman", false, KspLapanganTampilTaksiran(this, h, fields)), bottomDp = 12)
    }
  }

  // ─── asisten suara dan teks ──────────────────────────────────────────────

  /**
   * Kartu asisten: kalimat diketik atau diucapkan lalu dikirim ke
   * /asisten/niat; tombol saran dimuat dari /asisten/saran.
   */
  fun asisten(b: LinearLayout, layar: String) {
    val kartu = ui.card()
    ui.add(kartu, ui.text("Mau ngapain hari ini?", 15f, ui.black, true))

    val baris = ui.row()
    val teks = ui.field("Contoh: setor 50 ribu")
    // Width 0 with weight 1 lets the text field take all space the 44 dp mic button leaves.
    baris.addView(teks, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val mic = ui.icon("chat", ui.blue, 28).apply {
      contentDescription = "Bicara"
      setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4))
    }
    baris.addView(mic, LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)).apply { leftMargin = ui.dp(8) })
    ui.add(kartu, baris, bottomDp = 10)

    val hasil = ui.text("", 12f, ui.muted)
    ui.add(kartu, hasil, bottomDp = 6)

    mic.setOnClickListener { dengar(teks, hasil) }
    // The typed text is read when Lanjut is tapped, so text filled in by speech is sent the same
    // way as typed text.
    ui.add(kartu, ui.button("Lanjut") { tanya(teks.text.toString(), layar, hasil) }, bottomDp = 10)

    val penampung = ui.col()
    ui.add(kartu, penampung, bottomDp = 8)
    ui.add(b, kartu, bottomDp = 12)
    // Suggestions load after the card is already on the page, so a slow or failed load leaves the
    // typing part usable.
    s.peek("/asisten/saran", done = AsistenBalas(this, penampung, layar))
  }

  /** Tombol saran, tiga per baris. [demo] menambah label sandbox. */
  internal fun tombol(p: LinearLayout, daftar: List<KspSaranTombol>, layar: String, demo: Boolean) {
    if (daftar.isEmpty()) return
    if (demo) demo(p, "Demo/Sandbox — saran belum dari server")
    // chunked(3) splits the list into rows of at most three; for example 7 suggestions give rows
    // of 3, 3 and 1.
    daftar.chunked(3).forEach { rombongan ->
      val baris = ui.row()
      rombongan.forEach { t ->
        val tb = ui.button(t.label, false, KspLapanganTombolAksi(this, t, layar))
        // Each button gets width 0 and weight 1, so the buttons in a row share its width equally;
        // a row with a single button fills the whole row.
        baris.addView(tb, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { marginEnd = ui.dp(6) })
      }
      ui.add(p, baris, bottomDp = 8)
    }
  }

  /** Input suara lewat pengenal bawaan Android; hasilnya masuk ke kolom teks. */
  private fun dengar(teks: EditText, hasil: TextView) {
    if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
      hasil.text = "Pengenal suara tidak ada di HP ini. Ketik saja."
      return
    }
    // When the mic permission is missing, a request is made and the method returns; it does not
    // listen after the grant, so the user must tap again.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
      hasil.text = "Izinkan mikrofon, lalu ketuk lagi."
      return
    }
    // Any earlier recognizer is destroyed before a new one is created, so two sessions never write
    // into the same field.
    runCatching { speech?.destroy() }
    val r = SpeechRecognizer.createSpeechRecognizer(activity)
    speech = r
    r.setRecognitionListener(object : RecognitionListener {
      override fun onResults(b: Bundle) {
        // Only the first (best) candidate is used; a missing or blank result leaves the field as
        // it was.
        val suara = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
        if (suara.isNullOrBlank()) {
          hasil.text = "Tidak terdengar. Ketik saja."
        } else {
          teks.setText(suara)
          hasil.text = ""
        }
      }

      override fun onError(error: Int) {
        hasil.text = "Suara tidak terbaca. Ketik saja."
      }

      override fun onReadyForSpeech(p: Bundle?) {
        hasil.text = "Bicara sekarang…"
      }

      override fun onBeginningOfSpeech() = Unit

      override fun onRmsChanged(db: Float) = Unit

      override fun onBufferReceived(buffer: ByteArray?) = Unit

      override fun onEndOfSpeech() {
        hasil.text = "Memahami…"
      }

      override fun onPartialResults(p: Bundle?) = Unit

      override fun onEvent(type: Int, params: Bundle?) = Unit
    })
    // Partial results are requested, but onPartialResults does nothing, so the field changes only
    // when the final result arrives.
    r.startListening(
      Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE, "id-ID")
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
    )
  }

  /** Mengirim kalimat ke /asisten/niat; hasilnya selalu dikonfirmasi dulu. */
  internal fun tanya(teks: String, layar: String, hasil: TextView?) {
    // KspAsisten.badan rejects unusable input by throwing; its message, or a default prompt, is
    // shown and nothing is sent.
    val body = runCatching { KspAsisten.badan(teks, layar) }.getOrElse {
      s.error(it.message ?: "Tulis apa yang mau dilakukan.")
      return
    }
    hasil?.text = "Memahami…"
    s.peek("/asisten/niat", body, KspLapanganTanyaJawab(this, teks, hasil))
  }

  /** Tidak ada niat dijalankan diam-diam: selalu konfirmasi dulu. Tombol Ubah menutup dialog tanpa aksi. */
  internal fun jalankan(n: KspNiat) {
    // tidak_tahu and bantuan only show text, so they skip the confirmation; every other intent
    // opens buka() only after Ya.
    if (n.niat == "tidak_tahu") {
      ui.message("Asisten", n.kalimat)
      return
    }
    if (n.niat == "bantuan") {
      // Bukan alur transaksi — tampilkan jawabannya, tanpa konfirmasi.
      ui.message("Bantuan", "Pilih tombol di beranda, atau tulis misalnya: \"cek saldo\", \"pinjam 2 juta 12 bulan\", \"setor 50 ribu Bu Siti\". Hubungi pengurus koperasi bila butuh bantuan.")
      return
    }
    activity.showAppDialog(
      AlertDialog.Builder(activity)
        .setTitle("Asisten")
        .setMessage(n.kalimat.ifBlank { "Lanjutkan?" })
        .setNegativeButton("Ubah", null)
        .setPositiveButton("Ya, benar") { _, _ -> buka(n) }
        .create(),
    )
  }

  /** Membuka layar untuk niat yang dikenal. */
  private fun buka(n: KspNiat) {
    // Unknown intent names fall back to the home screen.
    when (n.niat) {
      "pinjam" -> s.productsDari(n.amount, n.tenor)
      "setor", "tarik" -> {
        // Users without ksp.collect cannot deposit or withdraw here and get an explanation
        // instead.
        if (s.boleh("ksp.collect")) setor(n) else ui.message("Setor / tarik", "Setor dan tarik tunai dilakukan lewat kolektor atau kasir koperasi. Saldo terbaru ada di beranda.")
      }
      "bayar_angsuran" -> if (s.boleh("ksp.collect")) setor(n) else s.home()
      "kunjungan" -> {
        // The first candidate is used directly when there is one; otherwise the member search
        // opens, and the chosen member goes to check-in without a task.
        n.kandidat.firstOrNull()?.let { checkin(it.id, null, it.nama) }
          ?: cariAnggota { checkin(it.id, null, it.nama) }
      }
      "survei" -> survei()
      "daftar_anggota" -> dokumen("ktp")
      "cek_saldo" -> s.home()
      "tutup_kas" -> ui.message("Tutup kas", "Tutup kas dihitung kasir di web Pusaka (menu Kas → Tutup Kas).")
      else -> s.home()
    }
  }

  private fun setor(n: KspNiat) {
    // An explicit member id wins; otherwise a candidate is used only if there is exactly one, so
    // two or more candidates leave anggota null.
    val anggota = n.memberId ?: n.kandidat.singleOrNull()?.id
    // The task must have the same member_id; with anggota null no task matches and the collector
    // list opens with a hint.
    val task = s.tugas().firstOrNull { anggota != null && it.optLong("member_id") == anggota }
    if (task != null) {
      s.setoran(task, n.amount)
    } else {
      s.kolektor()
      s.info("Pilih anggota dari daftar tugas" + (n.amount?.let { " lalu isi ${KspRp.rp(it)}" } ?: "") + ".")
    }
  }

  // ─── kamera ───────────────────────────────────────────────────────────────

  /**
   * Foto bukti/dokumen lewat kamera in-app. [maxPx] adalah sisi terpanjang
   * gambar; [done] menerima JPEG yang sudah diperkecil dalam base64.
   */
  internal fun foto(cam: LinearLayout, label: String, maxPx: Int, done: (String) -> Unit) {
    // Without camera permission it only asks and returns; the officer taps the photo button again
    // after granting.
    if (!camera.granted()) {
      camera.ask()
      s.info("Izinkan kamera, lalu ketuk tombol foto lagi.")
      return
    }
    // The preview container is cleared first, so a retake does not stack a second preview.
    cam.removeAllViews()
    camera.open(
      cam,
      false,
      label,
      KspLapanganFotoAktif(this),
      KspLapanganFotoHasil(cam, this, done, maxPx),
    )
  }

  /** Perkecil JPEG supaya muatan base64-nya di bawah 300 000 byte. */
  internal fun kecil(jpeg: ByteArray, maks: Int): ByteArray {
    // If the bytes cannot be decoded as an image, they are returned unchanged.
    val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
    // The scale is capped at 1.0, so images are only shrunk; for example 4000x3000 with maks 1280
    // gives 0.32, that is 1280x960.
    val skala = (maks.toDouble() / maxOf(bmp.width, bmp.height)).coerceAtMost(1.0)
    val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * skala).toInt().coerceAtLeast(1), (bmp.height * skala).toInt().coerceAtLeast(1), true)
    return try {
      for (q in intArrayOf(70, 55, 40)) {
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, q, out)
        // Base64 turns every 3 bytes into 4, so 220 000 JPEG bytes give about 293 333 and are
        // accepted, while 230 000 give about 306 666 and the next, lower quality is tried.
        if (out.size() * 4 / 3 < 300_000) return out.toByteArray() // 4/3 = muatan base64
      }
      // When even quality 40 is too large, the error message reaches the photo handler instead of
      // an oversized payload.
      throw IllegalArgumentException("Foto terlalu besar.")
    } finally {
      // createScaledBitmap can hand back the same bitmap when no scaling is needed; the identity
      // check keeps it from being recycled twice.
      if (scaled !== bmp) scaled.recycle()
      bmp.recycle()
    }
  }

  // ─── lokasi ───────────────────────────────────────────────────────────────

  private fun granted(p: String): Boolean = ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED

  /**
   * Pakai lokasi cache yang berumur paling lama 120 detik; bila tidak ada,
   * minta update dari penyedia yang aktif dan berhenti di fix pertama atau
   * setelah 25 detik.
   */
  internal fun lokasi(status: TextView, selesai: (KspTitik) -> Unit) {
    // Either fine or coarse permission is enough; with neither, permission is requested and the
    // officer must tap again.
    if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
      ActivityCompat.requestPermissions(
        activity,
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        REQ_LOKASI,
      )
      status.text = "Izinkan lokasi, lalu ketuk \"Ambil lokasi\" lagi."
      return
    }
    // Cancels any earlier attempt still running, so only one listener and one timeout are active
    // at a time.
    lokasiBatal?.invoke()

    val m = activity.getSystemService(LocationManager::class.java)
    // Hanya penyedia yang sungguh aktif.
    val aktif = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
      .filter { runCatching { m.isProviderEnabled(it) }.getOrDefault(false) }
    if (aktif.isEmpty()) {
      status.text = "GPS mati. Nyalakan lokasi di HP lalu coba lagi."
      return
    }
    status.text = "Mencari lokasi…"
    // Shared done flag: the listener, the timeout and lokasiPakai each check it, so whichever
    // finishes first wins and the others do nothing.
    val beres = Ref.BooleanRef()
    val listener = KspLapanganLokasiListener(this, beres, status, selesai)

    try {
      // Umur cache diukur dari jam menyala (elapsedRealtime).
      val cache = aktif.mapNotNull { p -> runCatching { m.getLastKnownLocation(p) }.getOrNull() }
      val segar = cache.filter { l ->
        val umur = SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos
        // 120_000_000_000 ns is 120 seconds; a fix with a negative age (timestamped later than
        // now) is rejected too.
        umur in 0..120_000_000_000L
      }
      // The newest fresh cached fix is used straight away and no updates are requested; the
      // listener and the timeout are never set up.
      segar.maxByOrNull { it.elapsedRealtimeNanos }?.let { return lokasiPakai(beres, status, selesai, it) }
      // Every enabled provider reports at most once a second with no minimum distance, on the main
      // looper, so the first fix from any of them can finish the attempt.
      for (p in aktif) m.requestLocationUpdates(p, 1000L, 0f, listener, Looper.getMainLooper())
    } catch (e: SecurityException) {
      // Izin bisa dicabut di tengah jalan.
      status.text = "Izin lokasi berubah. Periksa setelan."
      return
    }

    val timeout = Runnable {
      // If a fix already arrived, the timeout does nothing.
      if (beres.element) return@Runnable
      beres.element = true
      runCatching { m.removeUpdates(listener) }
      status.text = "Lokasi belum didapat. Pindah ke tempat terbuka lalu coba lagi."
    }
    // After 25 seconds without a fix, updates are removed and the officer is told to move to open
    // ground.
    handler.postDelayed(timeout, 25_000)
    lokasiBatal = {
      runCatching { m.removeUpdates(listener) }
      handler.removeCallbacks(timeout)
    }
  }

  internal fun lokasiPakai(beres: Ref.BooleanRef, status: TextView, selesai: (KspTitik) -> Unit, l: Location) {
    // Only the first fix counts; later ones from another provider, or a fix arriving after the
    // timeout, are ignored.
    if (beres.element) return
    beres.element = true
    // Stops the updates and the timeout of this attempt as soon as a fix is accepted.
    lokasiBatal?.invoke()
    lokasiBatal = null
    // Lokasi yang ditolak KspTitik berakhir sebagai pesan, bukan crash.
    runCatching {
      // A missing accuracy is recorded as 50.0 metres.
      KspTitik(l.latitude, l.longitude, if (l.hasAccuracy()) l.accuracy.toDouble() else 50.0)
    }.onSuccess { t ->
      status.text = "Lokasi: ${t.teks()}"
      selesai(t)
    }.onFailure {
      status.text = "Lokasi tidak sah. Coba lagi."
    }
  }

  companion object {
    /**
     * Request codes passed when asking for location and mic permission; this class does not wait
     * for the grant, so the status text asks for another tap.
     */
    const val REQ_LOKASI = 7351
    const val REQ_MIC = 7352

    /**
     * Lays out the survey form, filled from item when one exists, and connects three actions: save
     * a draft, ask the AI for a suggestion, and finish and send. Both save actions are handed the
     * same form widgets, and each rebuilds the request body from them.
     */
    fun surveiFormRender(lapangan: KspLapangan, b: LinearLayout, demo: Boolean, a: KspSurveiAntre, item: KspSurveiItem?) = with(lapangan) {
      // Lokasi
      val stLokasi = ui.text(
        item?.lat?.let { String.format(Locale.ROOT, "Lokasi tersimpan: %.5f, %.5f", it, item.lng ?: 0.0) }
          ?: "Lokasi belum diambil.",
        13f,
        ui.muted,
      )
      // Starts empty on every render, even when a stored location is shown above; only a new fix
      // from the location button fills it.
      val titik = Ref.ObjectRef<KspTitik?>()
      val btnLok = ui.button("Ambil lokasi rumah/usaha", false, KspLapanganSurveiLokasi(this, stLokasi, titik))
      ui.add(b, btnLok, bottomDp = 12)
      ui.add(b, stLokasi, bottomDp = 8)

      val f = NativeForm(activity, ui, b)

      val kondisiKeys = KspSurvei.KONDISI.keys.toList()
      val rekomKeys = KspSurvei.REKOMENDASI.keys.toList()
      val tanggal = f.date("Tanggal survei", item?.tanggal ?: activity.companyToday().toString())
      // indexOf on a null or unknown key gives -1, which leaves the choice empty.
      val kondisi = f.choose("Kondisi usaha", KspSurvei.KONDISI.values.toList(), kondisiKeys.indexOf(item?.kondisi))

      // Slip gaji: foto dibaca, lalu kolom penghasilan terisi.
      val penghasilan = KspIsian.nominal(f, "Penghasilan per bulan (rupiah)", item?.penghasilan?.toString() ?: "")
      ui.add(
        b,
        ui.button("Foto slip gaji → isi penghasilan", false, KspLapanganSurveiSlipGaji(this, penghasilan, b)),
        bottomDp = 8,
      )
      val pengeluaran = KspIsian.nominal(f, "Pengeluaran per bulan (rupiah)", item?.pengeluaran?.toString() ?: "")
      // Sisa per bulan = penghasilan − pengeluaran, tampil langsung.
      val sisaTeks = ui.text("", 13f, ui.muted)
      ui.add(b, sisaTeks, bottomDp = 8)
      // The same watcher type goes on both amount fields, so changing either one recalculates the
      // monthly remainder.
      listOf(penghasilan, pengeluaran).forEach { it.addTextChangedListener(KspLapanganSurveiHitungWatcher(this, sisaTeks, penghasilan, pengeluaran)) }
      // Computed once now, so a reopened draft shows its remainder before any edit.
      surveiFormHitung(this, sisaTeks, penghasilan, pengeluaran)

      val catatan = f.text("Catatan petugas", item?.catatan ?: "", multiline = true)
      val rekom = f.choose("Rekomendasi", KspSurvei.REKOMENDASI.values.toList(), rekomKeys.indexOf(item?.rekomendasi))

      // Foto survei per jenis.
      val fotoCount = Ref.IntRef().apply { element = item?.foto?.size ?: 0 }
      val stFoto = ui.text("Foto terlampir: ${fotoCount.element}", 13f, ui.muted)
      val kotakKamera = ui.col()
      KspSurvei.FOTO.forEach { (jenis, label) ->
        val tombol = ui.button(label, false, KspLapanganSurveiFotoKamera(this, kotakKamera, demo, fotoCount, stFoto, a, jenis))
        ui.add(b, tombol, bottomDp = 10)
      }
      ui.add(b, kotakKamera)
      ui.add(b, stFoto, bottomDp = 8)

      // Saran — tampil rapi, bukan mentah dari JSON.
      val kotakSaran = ui.col()
      ui.add(b, kotakSaran, bottomDp = 12)
      // A saved AI suggestion is shown again when the form is reopened.
      item?.ai?.let { surveiFormAiTampil(kotakSaran, this, it) }

      f.submit("Simpan draf", KspLapanganSurveiSimpanLangsung(demo, this, kondisi, rekom, a, tanggal, kondisiKeys, penghasilan, pengeluaran, catatan, titik, fotoCount, rekomKeys))
      ui.add(b, ui.button("Minta saran AI", false, KspLapanganSurveiAi(demo, this, a, kotakSaran)), bottomDp = 12)
      f.submit("Selesai & kirim survei", KspLapanganSurveiSelesai(this, a, fotoCount, kondisi, rekom, tanggal, kondisiKeys, penghasilan, pengeluaran, catatan, titik, rekomKeys, demo))
    }

    fun surveiFormHitung(lapangan: KspLapangan, sisaTeks: TextView, penghasilan: EditText, pengeluaran: EditText) {
      // Each amount is parsed separately; if either parse fails, the remainder line is cleared
      // instead of showing a partial figure.
      val m = runCatching { KspNominal.parse(penghasilan.text.toString()) }.getOrNull()
      val k = runCatching { KspNominal.parse(pengeluaran.text.toString()) }.getOrNull()
      // Subtraction can go negative; for example 3 000 000 income and 3 500 000 expenses give a
      // remainder of minus 500 000.
      sisaTeks.text = if (m != null && k != null) "Sisa per bulan: ${KspRp.rp(m - k)}" else ""
    }

    fun surveiFormRenderBody(
      kondisi: NativeForm.Selection, rekom: NativeForm.Selection, a: KspSurveiAntre, tanggal: EditText, kondisiKeys: List<String>,
      penghasilan: EditText, pengeluaran: EditText, catatan: EditText, titik: Ref.ObjectRef<KspTitik?>, lapangan: KspLapangan,
      fotoCount: Ref.IntRef, rekomKeys: List<String>, selesai: Boolean,
    ): JSONObject = with(lapangan) {
      val ki = kondisi.index
      // Condition is required; the thrown message travels up to the caller of the save action.
      if (ki < 0) throw IllegalArgumentException("Pilih kondisi usaha.")
      val ri = rekom.index
      // Recommendation is optional and is sent as null when nothing is picked.
      val rekomendasi = if (ri >= 0) rekomKeys[ri] else null
      // Sidik isian untuk kunci kirim: isian sama = kunci sama.
      val fp = listOf(
        a.loanId.toString(),
        tanggal.text,
        kondisiKeys[kondisi.index],
        penghasilan.text,
        pengeluaran.text,
        catatan.text,
        rekomendasi,
        selesai.toString(),
        titik.element?.teks(),
      ).joinToString("|")
      KspSurvei.simpan(
        key = once.key("/survei/simpan", sha(fp)),
        loan = a.loanId,
        tanggal = tanggal.text.toString(),
        titik = titik.element,
        kondisi = kondisiKeys[kondisi.index],
        penghasilan = penghasilan.text.toString().ifBlank { "0" }.let { if (it.trim() == "0") 0L else KspNominal.parse(it) },
        pengeluaran = pengeluaran.text.toString().ifBlank { "0" }.let { if (it.trim() == "0") 0L else KspNominal.parse(it) },
        catatan = catatan.text.toString(),
        rekomendasi = rekomendasi,
        selesai = selesai,
        jumlahFoto = fotoCount.element,
      )
    }

    fun surveiFormSimpan(
      demo: Boolean, lapangan: KspLapangan, kondisi: NativeForm.Selection, rekom: NativeForm.Selection, a: KspSurveiAntre, tanggal: EditText,
      kondisiKeys: List<String>, penghasilan: EditText, pengeluaran: EditText, catatan: EditText, titik: Ref.ObjectRef<KspTitik?>,
      fotoCount: Ref.IntRef, rekomKeys: List<String>, selesai: Boolean,
    ) = with(lapangan) {
      // The body is built before the demo check, so demo mode still rejects a missing condition or
      // an unreadable amount.
      val body = surveiFormRenderBody(kondisi, rekom, a, tanggal, kondisiKeys, penghasilan, pengeluaran, catatan, titik, this, fotoCount, rekomKeys, selesai)
      if (demo) {
        ok(if (selesai) "Survei selesai (Demo/Sandbox, tidak dikirim)." else "Draf tersimpan (Demo/Sandbox).")
        return@with
      }
      // Real saves go to /survei/simpan; the success handler is told whether this was the final
      // submit.
      s.request("/survei/simpan", body, KspLapanganSurveiSimpanError(this), KspLapanganSurveiSimpanOk(this, selesai))
    }

    fun surveiFormAiTampil(kotak: LinearLayout, lapangan: KspLapangan, a: KspSurveiAi) = with(lapangan) {
      // Clears the box first, so a new suggestion replaces the earlier one.
      kotak.removeAllViews()
      ui.add(kotak, ui.card().also { card ->
        val asal = if (a.ai) "AI" else "otomatis"
        // A suggestion key with no label in REKOMENDASI is shown as the raw key.
        ui.add(card, ui.text("Saran $asal: ${KspSurvei.REKOMENDASI[a.saran] ?: a.saran}", 14f, ui.black, true))
        if (a.ringkasan.isNotBlank()) ui.add(card, ui.text(a.ringkasan, 13f, ui.muted), bottomDp = 6)
        a.alasan.forEach { ui.add(card, ui.text("• $it", 13f, ui.muted), bottomDp = 4) }
        ui.add(card, ui.text("Keputusan tetap di tangan pengurus.", 11f, ui.muted), bottomDp = 6)
      })
    }

    fun tampilHasil(h: KspDokumenHasil, fields: Map<String, EditText>): KspDokumenHasil =
      h.copy(data = fields.mapValues { (_, x) -> x.text.toString().trim() })
  }
}
