/*
 * Schedules the search again after each edit through the shared handler.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher

/** Cari otomatis saat mengetik, dengan jeda 350 ms. */
internal class CariTextWatcher(private val lapangan: KspLapangan, private val cari: Runnable) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(e: Editable?) {
        // Removing the pending run first means only the last edit within the window triggers a
        // search.
        lapangan.handler.removeCallbacks(cari)
        lapangan.handler.postDelayed(cari, 350L)
    }
}
