/*
 * Builds the JSON request for extracting data from a document photo and turns the JSON reply into
 * a KspDokumenHasil. badan checks the document type against JENIS and adds the photo and the
 * destination from tujuan. parse reads the reply through body, flattens "data" and "kolom" with
 * flat, and clamps the confidence. label and rupiah help when showing fields and reading money
 * amounts. The object holds no mutable state, so its calls can run in any order.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ekstraksi data dokumen dari foto (logika murni).
 */
object KspDokumen {

    /**
     * The keys are the only document types that badan and parse accept; linkedMapOf keeps them in
     * the order written.
     */
    val JENIS: LinkedHashMap<String, String> = linkedMapOf(
        "ktp" to "KTP",
        "kk" to "Kartu Keluarga",
        "slip_gaji" to "Slip gaji",
        "jaminan" to "Jaminan (BPKB/sertifikat)",
    )

    val LABEL: Map<String, String> = mapOf(
        "nik" to "NIK", "nama" to "Nama", "tempat_lahir" to "Tempat lahir",
        "tanggal_lahir" to "Tanggal lahir", "jenis_kelamin" to "Jenis kelamin",
        "alamat" to "Alamat", "rt_rw" to "RT/RW", "kelurahan" to "Kelurahan/desa",
        "kecamatan" to "Kecamatan", "kabupaten" to "Kabupaten/kota", "provinsi" to "Provinsi",
        "agama" to "Agama", "status_kawin" to "Status kawin", "pekerjaan" to "Pekerjaan",
        "no_kk" to "Nomor KK", "kepala_keluarga" to "Kepala keluarga",
        "pemberi_kerja" to "Tempat kerja", "periode" to "Periode gaji",
        "gaji_pokok" to "Gaji pokok", "tunjangan" to "Tunjangan", "potongan" to "Potongan",
        "gaji_bersih" to "Gaji bersih", "jenis_jaminan" to "Jenis jaminan",
        "nomor" to "Nomor dokumen", "atas_nama" to "Atas nama", "merk_tipe" to "Merek/tipe",
        "tahun" to "Tahun", "taksiran_nilai" to "Taksiran nilai",
    )

    // KTP/KK ke anggota; dokumen lain ke pinjaman.
    fun tujuan(jenis: String): String =
        if (jenis in setOf("ktp", "kk")) "anggota" else "pinjaman"

    /** Badan permintaan ekstraksi; tujuan diturunkan dari jenis. */
    @Throws(IllegalArgumentException::class)
    fun badan(jenis: String, b64: String): JSONObject {
        // Throws IllegalArgumentException for an unknown type or an empty base64 string.
        require(jenis in JENIS && b64.isNotEmpty())
        return JSONObject().put("jenis", jenis).put("foto_base64", b64).put("tujuan", tujuan(jenis))
    }

    /**
     * Keeps only scalar values as trimmed text and drops nested arrays or objects, JSON null,
     * blanks and the text "null". For example, {"nik":" 123 ","x":null,"y":[1]} becomes
     * {"nik":"123"}.
     */
    private fun flat(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val out = mutableMapOf<String, String>()
        for (k in o.keys()) {
            val v = o.opt(k)
            if (v == null || v == JSONObject.NULL || v is JSONArray || v is JSONObject) continue
            val s = v.toString().trim()
            if (s.isNotEmpty() && s != "null") out[k] = s
        }
        return out
    }

    fun parse(j: JSONObject): KspDokumenHasil {
        val b = body(j)
        // A null type falls back to "ktp"; any other unknown type fails the require below.
        val jenis = s(b, "jenis") ?: "ktp"
        require(jenis in JENIS) { "Jenis dokumen tidak dikenal." }
        val data = flat(b.optJSONObject("data")).toMutableMap()
        // Anggota keluarga bersarang (daftar objek) digabung menjadi satu baris teks.
        b.optJSONObject("data")?.optJSONArray("anggota_keluarga")?.let { arr ->
            if (arr.length() > 0) {
                // Entries that are not objects are skipped, and missing keys give empty text. For
                // example, Ani/Istri and Budi with no relation give "Ani (Istri); Budi ()".
                val items = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                val gabung = items.joinToString("; ") { "${it.optString("nama")} (${it.optString("hubungan")})" }
                data["anggota_keluarga"] = gabung
            }
        }
        // Blank warnings are dropped, and a missing array gives an empty list.
        val per = b.optJSONArray("peringatan")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        return KspDokumenHasil(
            ai = b.optBoolean("ai"),
            jenis = jenis,
            yakin = b.optDouble("yakin", 0.0).coerceIn(0.0, 1.0),
            data = data,
            kolom = flat(b.optJSONObject("kolom")),
            peringatan = per,
        )
    }

    /**
     * Unknown keys are shown readably, so "no_rekening" becomes "No rekening".
     */
    fun label(k: String): String = LABEL[k]
        ?: if (k == "anggota_keluarga") "Anggota keluarga"
        else k.replace('_', ' ').replaceFirstChar { it.uppercase() }

    /** Uang → Long, hanya digit (buang titik/koma/Rp/spasi); null bila kosong/terlalu panjang. */
    fun rupiah(t: String?): Long? {
        // Keeps digits only, so "Rp 1.250.000" gives 1250000. The limit of 15 digits keeps the
        // value inside Long range. Null input, or input with no digits, gives null.
        val d = (t ?: "").replace(Regex("[^0-9]"), "").takeIf { it.isNotEmpty() && it.length <= 15 }
        return d?.toLong()
    }
}
