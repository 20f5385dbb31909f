/*
 * Turns an update failure into a fixed Indonesian message for display, choosing first by exception
 * type and then by whether a download was running, and capping the text at MAX_MESSAGE characters.
 */
package id.fenrorel.app

import java.io.IOException

import org.json.JSONException

/** Pesan galat pembaruan berbahasa Indonesia untuk ditampilkan. */
object UpdateErrors {
    const val MAX_MESSAGE = 160

    const val CHECK =
        "Pembaruan belum dapat diperiksa. Coba lagi atau hubungi admin."
    const val NETWORK =
        "Koneksi pembaruan gagal. Periksa jaringan, lalu coba lagi."
    const val JSON =
        "Data pembaruan rusak atau tidak valid. Coba periksa pembaruan kembali."
    const val PACKAGE =
        "Package pembaruan tidak sesuai dengan aplikasi terpasang. Minta rilis yang sesuai kepada admin."
    const val DOWNLOAD =
        "Unduhan pembaruan gagal atau berkas tidak valid. Coba lagi melalui Pembaruan aplikasi."

    /**
     * The branches are checked in order, so a package mismatch wins over everything else, and
     * download only matters for errors that are not JSON or IO errors: an IOException during a
     * download still gives NETWORK.
     */
    fun message(error: Throwable, download: Boolean = false): String {
        val text = when {
            error is UpdatePackageMismatch -> PACKAGE
            error is JSONException -> JSON
            error is IOException -> NETWORK
            download -> DOWNLOAD
            else -> CHECK
        }
        return text.take(MAX_MESSAGE)
    }
}
