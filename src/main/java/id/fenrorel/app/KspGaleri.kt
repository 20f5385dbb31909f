package id.fenrorel.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Base64

// Jalur setor via galeri: foto dipilih lewat MainActivity.pickEvidence, dibaca ke memori,
// dikecilkan dan di-encode ulang, lalu berkas masukan dari pemilih dibuang
// (discardEvidenceInput).
object KspGaleri {

    /**
     * Ambil satu foto dari galeri, kecilkan, ubah ke base-64 — hasil kecilnya dihantar ke
     * [done]; [done] menerima (base64, null) bila berhasil, (null, pesan) bila tidak,
     * (null, null) bila dibatalkan. Berkas yang diberikan pemilih dibuang
     * (discardEvidenceInput) sebelum [done] dipanggil.
     */
    fun ambil(activity: MainActivity, maxPx: Int, done: (base64: String?, error: String?) -> Unit) {
        activity.pickEvidence(false) { uris ->
            val uri = uris.firstOrNull()
            if (uri == null) { done(null, null); return@pickEvidence }   // dibatalkan
            val hasil = runCatching {
                // Input over 8 MiB is rejected while reading, so an oversized photo is never fully
                // buffered.
                val raw = activity.contentResolver.openInputStream(uri)?.use { it.readBytes(8 * 1024 * 1024) }
                    ?: throw IllegalArgumentException("Foto tidak terbaca.")
                try {
                    Base64.getEncoder().encodeToString(kecil(raw, maxPx))
                } finally {
                    // The raw copy is zeroed even when decoding or encoding fails.
                    raw.fill(0)
                }
            }
            // Picker inputs are discarded on success and on failure, always before done runs.
            uris.forEach { activity.discardEvidenceInput(it) }
            hasil.onSuccess { done(it, null) }
            hasil.onFailure { done(null, it.message ?: "Foto gagal disiapkan.") }
        }
    }

    /** Baca seluruh isi aliran, tolak bila lebih dari [limit] byte. */
    private fun InputStream.readBytes(limit: Int): ByteArray {
        val o = ByteArrayOutputStream()
        val buf = ByteArray(16384)
        var n = 0
        while (true) {
            val r = read(buf)
            if (r < 0) break
            n += r
            // The total is checked before writing, so the buffer never holds more than limit
            // bytes.
            require(n <= limit) { "Foto terlalu besar." }
            o.write(buf, 0, r)
        }
        return o.toByteArray()
    }

    /**
     * Perkecil sisi terpanjang ke [maxPx] lalu re-encode ke JPEG. Re-encode dari pixel
     * tidak membawa metadata EXIF berkas asal, dan PNG pun menjadi JPEG.
     * Fungsi murni (bytes → bytes).
     */
    fun kecil(bytes: ByteArray, maxPx: Int): ByteArray {
        val cek = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, cek)
        val sisiLebar = cek.outWidth
        val sisiTinggi = cek.outHeight
        if (sisiLebar <= 0 || sisiTinggi <= 0)
            throw IllegalArgumentException("Berkas bukan gambar.")

        // Sampling kasar dulu agar gambar besar tak perlu dimuat utuh ke memori.
        var sampel = 1
        // maxPx is expected to be positive. For a 4000 px long side and maxPx 1000, sampel becomes
        // 4 and the decode is 1000 px.
        while (maxOf(sisiLebar, sisiTinggi) / (sampel * 2) >= maxPx) sampel *= 2
        val opsi = BitmapFactory.Options().apply { inSampleSize = sampel }
        val asal = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opsi)
            ?: throw IllegalArgumentException("Berkas bukan gambar.")

        // Skala persis ke ≤ maxPx.
        val r = minOf(maxPx.toDouble() / maxOf(asal.width, asal.height), 1.0)
        val hasil = Bitmap.createScaledBitmap(
            asal,
            (asal.width * r).toInt().coerceAtLeast(1),
            (asal.height * r).toInt().coerceAtLeast(1),
            true,
        )
        try {
            // Turun kualitas sampai muat 1,5 MB.
            for (q in listOf(80, 65, 50, 40)) {
                val out = ByteArrayOutputStream()
                hasil.compress(Bitmap.CompressFormat.JPEG, q, out)
                // 1_572_864 is 1.5 × 1024 × 1024. If quality 40 still exceeds it, the photo is
                // rejected.
                if (out.size() <= 1_572_864) return out.toByteArray()
            }
            throw IllegalArgumentException("Foto terlalu besar.")
        } finally {
            // createScaledBitmap may return the same bitmap when the size is unchanged, so this
            // avoids recycling it twice.
            if (hasil !== asal) hasil.recycle()
            asal.recycle()
        }
    }
}
