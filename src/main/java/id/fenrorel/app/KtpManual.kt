/*
 * Describes a manual KTP form whose ordered field list drives input normalization, client-side
 * validation, request body building and parsing of the server's status reply into a Receipt.
 * values is the shared normalizer, so validate, body and parse all see the same keys, trimmed
 * strings and the WNI nationality default. Receipt turns server status and source into display
 * text, and error maps server detail codes to user messages.
 */
package id.fenrorel.app

import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject

object KtpManual {
    const val PATH = "/api/v1/ktp/manual"

    /**
     * Field order sets the key order of the values output and therefore the order in which
     * validation errors are reported.
     */
    val fields = listOf(
        Field("nik", "NIK", true),
        Field("nama", "Nama sesuai KTP", true),
        Field("tempat_lahir", "Tempat lahir", true),
        Field("tanggal_lahir", "Tanggal lahir (YYYY-MM-DD)", true),
        Field("jenis_kelamin", "Jenis kelamin", true),
        Field("gol_darah", "Golongan darah"),
        Field("alamat", "Alamat", true),
        Field("rt_rw", "RT/RW"),
        Field("kel_desa", "Kelurahan/desa", true),
        Field("kecamatan", "Kecamatan", true),
        Field("kabupaten_kota", "Kabupaten/kota", true),
        Field("provinsi", "Provinsi", true),
        Field("agama", "Agama"),
        Field("status_perkawinan", "Status perkawinan"),
        Field("pekerjaan", "Pekerjaan"),
        Field("kewarganegaraan", "Kewarganegaraan"),
        Field("berlaku_hingga", "Berlaku hingga"),
    )

    /**
     * Returns one entry per field with its value trimmed; a missing key becomes an empty string,
     * except kewarganegaraan, which defaults to WNI, while a present but blank value stays blank.
     */
    fun values(input: Map<String, String>) =
        fields.associate { it.key to (input[it.key]?.trim() ?: if (it.key == "kewarganegaraan") "WNI" else "") }

    fun validate(input: Map<String, String>, submit: Boolean): Map<String, String> {
        val v = values(input)
        val errors = linkedMapOf<String, String>()
        fun value(key: String) = v.getValue(key)
        fun check(key: String, ok: Boolean, message: String) {
            if (!ok) errors[key] = message
        }
        for (field in fields) {
            val value = value(field.key)
            // A required but blank field is an error only when submitting, so drafts can be
            // incomplete; continue skips the format checks for that field.
            if (submit && field.required && value.isBlank()) {
                errors[field.key] = "${field.label} wajib diisi."
                continue
            }
            // Empty values skip the format checks, and whitespace-only input has already been
            // trimmed to empty by values.
            if (value.isEmpty()) continue
            when (field.key) {
                "nik" -> check(field.key, value.matches(Regex("[0-9]{16}")), "NIK harus tepat 16 digit angka.")
                "jenis_kelamin" -> check(field.key, value in setOf("L", "P"), "Pilih laki-laki atau perempuan.")
                "tanggal_lahir" -> check(field.key, validDate(value), "Gunakan tanggal yang sah dalam format YYYY-MM-DD.")
            }
        }
        return errors
    }

    /**
     * The regex forces exact digit widths, and the non-lenient parser then rejects out-of-range
     * parts: 2023-02-30 fails, 2024-02-29 passes, and a parse exception yields false.
     */
    private fun validDate(value: String) =
        if (!value.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}"))) false
        else runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }.parse(value) != null
        }.getOrDefault(false)

    /**
     * Sends every field, including empty optional ones, under data next to the submit flag.
     */
    fun body(input: Map<String, String>, submit: Boolean) =
        JSONObject().put("data", JSONObject(values(input))).put("submit", submit)

    fun parse(json: JSONObject): Receipt {
        // opt returns the raw value, so only a JSON boolean true passes; a missing ok or the
        // string "true" is rejected.
        if (json.opt("ok") != true) throw IllegalArgumentException("Status KTP belum dikonfirmasi server.")
        val status = json.opt("status") as? String
        if (status !in setOf("none", "pending", "approved", "rejected")) {
            throw IllegalArgumentException("Status KTP belum dikenal. Muat ulang status.")
        }
        val current = json.optJSONObject("current")
        // Only string values from current.data are kept; other fields are filled in by values as
        // empty, or as WNI for kewarganegaraan.
        val source = current?.optJSONObject("data")
        return Receipt(
            status = status!!,
            source = json.opt("source") as? String,
            reason = (current?.opt("reason") as? String)?.takeIf { it.isNotBlank() },
            data = values(fields.mapNotNull { field -> (source?.opt(field.key) as? String)?.let { field.key to it } }
                .toMap()),
        )
    }

    /**
     * Unknown or missing detail codes fall back to the caller's message, or to a generic retry
     * hint when that is null.
     */
    fun error(json: JSONObject, fallback: String?) = when (json.optString("detail")) {
        "KTP_NIK_DUPLICATE" -> "NIK sudah digunakan karyawan lain. Hubungi HR untuk pemeriksaan."
        "KTP_NAME_MISMATCH" -> "Nama KTP tidak cocok dengan nama akun. Periksa nama atau hubungi HR."
        "KTP_INCOMPLETE" -> "Data wajib belum lengkap. Periksa kembali semua kolom bertanda *."
        "KTP_NIK_INVALID" -> "NIK harus tepat 16 digit angka."
        else -> fallback ?: "Data belum dikonfirmasi. Periksa status atau coba lagi dengan data yang sama."
    }

    data class Field(val key: String, val label: String, val required: Boolean = false)
    data class Receipt(
        val status: String,
        val source: String?,
        val reason: String?,
        val data: Map<String, String>,
    ) {
        /**
         * Any status other than the three named ones, including none, shows as not filled in.
         */
        val label
            get() = when (status) {
                "pending" -> "Menunggu (belum lengkap)"
                "rejected" -> "Ditolak"
                "approved" -> "Diterima"
                else -> "Belum diisi"
            }
        val description
            get() = buildString {
                append("Status server: ").append(label)
                // A null or unrecognised source adds no extra line.
                when (source) {
                    "manual" -> append("\nKTP diisi manual, bukan verifikasi foto.")
                    "photo" -> append("\nSumber: foto/scan.")
                    "manual_koreksi" -> append("\nKTP manual dikoreksi peninjau, bukan verifikasi foto.")
                }
                reason?.let { append("\nAlasan: ").append(it) }
            }
    }
}
