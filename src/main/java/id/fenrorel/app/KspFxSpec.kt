package id.fenrorel.app

/** Spesifikasi perilaku efek Koperasi (logika murni). */
object KspFxSpec {

  const val DESAIN = "1.2.156"

  // --- warna ---
  val INK: Int = 0xFF111216.toInt()
  val DANGER: Int = 0xFFB42318.toInt()
  val RED_SOFT: Int = 0xFFE9F3FC.toInt()
  val BG2: Int = 0xFFF6F6F9.toInt()
  val LINE: Int = 0xFFE7E7EB.toInt()

  // --- durasi & konstanta transien/gerak ---
  const val DUR = 180L
  const val DUR_CEPAT = 120L
  const val DUR_LAMBAT = 240L
  val EASE = floatArrayOf(0.2f, 0.8f, 0.2f, 1f)
  const val TEKAN = 0.97f
  const val TEKAN_KARTU = 0.98f
  const val TOAST_OK_MS = 4000
  const val TOAST_GALAT_MS = 10000
  const val TOAST_MAKS = 200
  const val SOROT_MS = 1200L
  const val RANTAI_MS = 1500L
  const val TEKAN_SEGAR_MS = 800L
  const val TEKAN_BERLAKU_MS = 60000L
  const val RIAK_TERANG = 0x47FFFFFF
  const val RIAK_GELAP = 0x24000000
  const val KERANGKA_BARIS = 3
  const val KERANGKA_BARIS_DP = 14
  const val KERANGKA_JARAK_DP = 10
  const val KERANGKA_RADIUS_DP = 8
  const val KERANGKA_MS = 1200L
  const val NONAKTIF_ALPHA = 0.45f
  const val SIBUK_ALPHA = 0.6f
  const val ALASAN_SIBUK = "Sedang diproses, tunggu sebentar."
  const val ALASAN_BAWAAN = "Belum bisa dipakai sekarang."
  const val SPINNER_DP = 16
  const val SPINNER_GARIS_DP = 2
  const val SPINNER_PUTAR_MS = 700L
  /**
   * There is one width fraction per skeleton row, so its size must match KERANGKA_BARIS.
   */
  val KERANGKA_LEBAR = floatArrayOf(0.92f, 1.0f, 0.64f)

  enum class Jenis { OK, INFO, GALAT }

  // --- fungsi murni ---

  /** Teks toast setelah normalisasi + pemotongan. */
  fun potong(teks: String): String {
    val t = teks.trim().replace(Regex("\\s+"), " ")
    // The cut keeps 199 characters plus "…", so the result never exceeds TOAST_MAKS (200).
    return if (t.length <= TOAST_MAKS) t else t.take(TOAST_MAKS - 1).trimEnd() + "…"
  }

  /** Teks tampil: OK diberi tanda ✓, selain itu apa adanya (lalu potong). */
  fun tampil(jenis: Jenis, teks: String): String =
    potong(if (jenis == Jenis.OK) "✓ $teks" else teks)

  /** Durasi tayang: galat lebih lama. */
  fun lama(jenis: Jenis): Int = if (jenis == Jenis.GALAT) TOAST_GALAT_MS else TOAST_OK_MS

  /** Warna latar strip transien. */
  fun latar(jenis: Jenis): Int = if (jenis == Jenis.GALAT) DANGER else INK

  fun skala(kartu: Boolean): Float = if (kartu) TEKAN_KARTU else TEKAN

  fun gerak(animatorAktif: Boolean): Boolean = animatorAktif

  fun masuk(pindahLayar: Boolean): Long = if (pindahLayar) DUR_LAMBAT else DUR

  /** Konstanta umpan balik getar per jenis, tergantung versi SDK; null = tanpa getar. */
  fun getar(jenis: Jenis, sdk: Int): Int? = when (jenis) {
    // SDK 30 and above use different constants; INFO never vibrates.
    Jenis.GALAT -> if (sdk >= 30) 17 else 0
    Jenis.OK -> if (sdk >= 30) 16 else 3
    Jenis.INFO -> null
  }

  /** Tekan masih sah: epoch sama, masih terpasang, dan masih dalam batas waktu. */
  fun tekanSah(kini: Long, tekanAt: Long, selesaiAt: Long?, epochTekan: Int, epochKini: Int, terpasang: Boolean): Boolean {
    if (!terpasang || epochTekan != epochKini) return false
    // After completion the window is 1.5 s from selesaiAt, otherwise 60 s from the press; a
    // negative gap, from a clock moving back, fails.
    return if (selesaiAt == null) kini - tekanAt in 0..TEKAN_BERLAKU_MS
      else kini - selesaiAt in 0..RANTAI_MS
  }

  /** Tekan masih segar: ≤0,8 dtk, epoch sama, belum dipakai, masih terpasang. */
  fun tekanSegar(kini: Long, tekanAt: Long, dipakai: Boolean, epochTekan: Int, epochKini: Int, terpasang: Boolean): Boolean =
    terpasang && !dipakai && epochTekan == epochKini && kini - tekanAt in 0..TEKAN_SEGAR_MS

  /** Posisi x spinner di dalam area teks; diklem ke rentang [jarak, maks]. */
  fun spinnerKiri(lebar: Int, lebarTeks: Int, ukuran: Int, jarak: Int, tengah: Boolean): Int {
    // maks is floored at 0 so very narrow views still give a valid range.
    val maks = (lebar - ukuran - jarak).coerceAtLeast(0)
    val aslKiri = if (tengah) (lebar - lebarTeks) / 2 - jarak - ukuran else lebar - ukuran - jarak
    // The lower bound is capped at maks so coerceIn never receives min > max, which would throw.
    // Example: lebar 100, lebarTeks 60, ukuran 16, jarak 8, centred gives 20-8-16 = -4, clamped to
    // 8.
    return aslKiri.coerceIn(jarak.coerceAtMost(maks), maks)
  }

  /** Hasil sinkron per pesan dari status catatan. */
  fun hasilSinkron(status: List<String>): Pair<Jenis, String> {
    // A duplicate counts as accepted; any status other than accepted, duplicate or rejected counts
    // as not yet certain.
    val terima = status.count { it == "accepted" || it == "duplicate" }
    val tolak = status.count { it == "rejected" }
    val lain = status.size - terima - tolak
    return when {
      status.isEmpty() -> Jenis.INFO to "Jawaban server sudah dicatat. Lihat status tiap catatan di bawah."
      // Any rejection makes the result GALAT, even when others were accepted.
      tolak > 0 -> Jenis.GALAT to "$tolak catatan DITOLAK server" +
        (if (terima > 0) ", $terima diterima" else "") +
        (if (lain > 0) ", $lain belum pasti" else "") + ". Lihat alasannya di bawah."
      lain > 0 -> Jenis.INFO to "$terima catatan diterima server, $lain belum dipastikan server. Lihat status di bawah."
      else -> Jenis.OK to "$terima catatan diterima server."
    }
  }

  /** Izin getar mengikuti waktu tekan; tekan lebih dari 60 dtk lalu tidak ikut lagi. */
  fun getarBoleh(kini: Long, tekanAt: Long?): Boolean =
    tekanAt != null && kini - tekanAt in 0..TEKAN_BERLAKU_MS

  /** Kolom isian yang bisa fokus tidak diberi efek tekan. */
  fun kolomBerefek(kolomIsian: Boolean, bisaFokus: Boolean): Boolean =
    !(kolomIsian && bisaFokus)

  /** Tinggi kerangka: 3 baris x 14 + 2 jarak x 10. */
  fun kerangkaTinggiDp(): Int = KERANGKA_BARIS * KERANGKA_BARIS_DP + (KERANGKA_BARIS - 1) * KERANGKA_JARAK_DP
}
