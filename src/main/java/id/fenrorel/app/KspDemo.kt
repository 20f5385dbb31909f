/*
 * Builds hard-coded sample members, a survey queue, an assessment, document readings and
 * suggestion buttons. Each function returns new values on every call and touches no network or
 * storage.
 */
package id.fenrorel.app

/** Data contoh (Demo/Sandbox) untuk anggota, survei, dokumen dan saran. */
object KspDemo {
    /**
     * Length is checked before trimming, so a query under two characters, or of spaces only,
     * returns both samples; otherwise matching ignores case on nama or no.
     */
    fun anggota(q: String): List<KspCariAnggota> = listOf(
        KspCariAnggota(9001, "Siti Aminah (contoh)", "DEMO-001", "08xx-xxxx-12", "Kel. Sukamaju", "Jl. Melati 3", "demo"),
        KspCariAnggota(9002, "Budi Santoso (contoh)", "DEMO-002", "08xx-xxxx-34", "Kel. Sukamaju", "Jl. Kenanga 7", "demo"),
    ).filter { q.length < 2 || it.nama.contains(q.trim(), true) || it.no.contains(q.trim(), true) }

    fun survei(): List<KspSurveiAntre> = listOf(
        KspSurveiAntre(9101, 9001, "Siti Aminah (contoh)", "Jl. Melati 3", "Kel. Sukamaju", 3_000_000, "Pinjaman Usaha", true, "belum"),
    )

    fun ai(): KspSurveiAi = KspSurveiAi("Contoh: usaha warung berjalan, sisa penghasilan cukup untuk angsuran.", "pertimbangkan", listOf("Data contoh (Demo/Sandbox)", "Keputusan tetap di pengurus"), false)

    /**
     * Any jenis other than ktp, kk or slip_gaji falls to the collateral sample; linkedMapOf keeps
     * field order.
     */
    fun dokumen(jenis: String): KspDokumenHasil = KspDokumenHasil(false, jenis, 0.0, when(jenis){
        "ktp" -> linkedMapOf("nik" to "3201xxxxxxxx0001", "nama" to "SITI AMINAH (CONTOH)", "tempat_lahir" to "Bogor", "tanggal_lahir" to "1970-05-12", "alamat" to "Jl. Melati 3", "pekerjaan" to "Wiraswasta")
        "kk" -> linkedMapOf("no_kk" to "3201xxxxxxxx0002", "kepala_keluarga" to "BUDI SANTOSO (CONTOH)", "alamat" to "Jl. Melati 3")
        "slip_gaji" -> linkedMapOf("pemberi_kerja" to "PT Contoh", "periode" to "2026-10", "gaji_bersih" to "4500000")
        else -> linkedMapOf("jenis_jaminan" to "bpkb", "nomor" to "CONTOH-123", "atas_nama" to "SITI AMINAH (CONTOH)", "tahun" to "2019")
    }, emptyMap(), listOf("Demo: data contoh, bukan hasil baca foto"))

    /**
     * Pairs are label to key; map passes the key first and the label second, with null last.
     */
    fun saran(kolektor: Boolean): List<KspSaranTombol> = (if (kolektor) listOf("Check-in kunjungan" to "kunjungan", "Survei" to "survei", "Setor" to "setor") else listOf("Cek saldo" to "cek_saldo", "Pinjam" to "pinjam", "Bantuan" to "bantuan")).map { KspSaranTombol(it.second, it.first, null) }
}
