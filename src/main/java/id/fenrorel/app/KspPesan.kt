package id.fenrorel.app

// Penerjemah balasan gagal menjadi kalimat Indonesia yang menjelaskan langkah berikutnya.
internal object KspPesan {
    private const val MAKS_PESAN_SERVER = 160

    /**
     * Status 0 is checked first, so a missing connection is never reported with server text.
     */
    fun dari(r: ApiReply): String {
        // Pesan server hanya dipakai bila panjangnya wajar dan bukan HTML/JSON mentah.
        val server = r.json.optString("error").trim()
            .takeIf { it.length in 3..MAKS_PESAN_SERVER && '<' !in it && '{' !in it }

        // Tanpa koneksi: arti konkretnya.
        if (r.status == 0) return "Belum tersambung ke server. Coba lagi nanti; data tidak hilang."

        // Kode HTTP yang menang atas pesan server.
        when (r.status) {
            // These statuses always return fixed text, even when the server sent a usable message.
            401 -> return "Sesi berakhir. Silakan masuk lagi."
            403 -> return "Akun ini belum diberi izin untuk layanan ini."
            404 -> return "Fitur ini belum tersedia di server koperasi."
            429 -> return "Terlalu sering. Tunggu sebentar lalu coba lagi."
        }

        // Pesan server yang layak diteruskan; selain itu diterjemahkan menurut kelas status.
        if (server != null) return server

        // Any other status, including 5xx, falls through to the busy message.
        return when (r.status) {
            in 400..499 -> "Isian belum sesuai. Periksa lagi."
            else -> "Server sedang sibuk. Coba lagi sebentar."
        }
    }
}
