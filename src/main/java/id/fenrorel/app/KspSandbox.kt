package id.fenrorel.app

/**
 * Konstanta banner sandbox: satu sumber untuk teks banner, warnanya, dan
 * jalur layanan web.
 */
object KspSandbox {
    /**
     * Banners take their text, BG and INK colours from this one place.
     */
    const val LABEL = "SANDBOX — bukan uang nyata"
    const val WEB_LAYANAN = "/app/ksp/layanan"

    /** Warna latar banner (ARGB). */
    const val BG: Int = 0xFFFEF3DE.toInt()

    /** Warna teks banner (ARGB). */
    const val INK: Int = 0xff8A4B00.toInt()
}
