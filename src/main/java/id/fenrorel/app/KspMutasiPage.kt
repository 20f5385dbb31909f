/*
 * Parses a page of mutasi items with an optional next cursor, appends pages without repeating ids,
 * and builds the paging request path; parse throws on a bad id or cursor.
 */
package id.fenrorel.app

import java.net.URLEncoder
import org.json.JSONObject

data class KspMutasiPage(val items: List<KspMutasiItem>, val next: String?) {
    companion object {
        val JENIS = setOf("setor", "tarik", "angsuran", "va_masuk", "transfer", "ppob", "koreksi", "bunga")
        fun parse(j: JSONObject): KspMutasiPage {
            val d = j.kspbItem()
            val items = d.records("items").map {
                // An id must be 1-40 characters from a-z or underscore, a colon, then 1-20 digits,
                // e.g. "setor:42"; otherwise require throws.
                val id = it.getString("id"); require(id.matches(Regex("[a-z_]{1,40}:[0-9]{1,20}"))) { "ID mutasi tidak sah." }
                KspMutasiItem(id, it.getString("waktu"), it.getString("jenis").let { x -> if (x in JENIS) x else "lain" }, it.optString("akun", ""), it.int("jumlah"), it.optString("keterangan", ""), it.optString("status", ""))
            }
            return KspMutasiPage(items, d.str("kursor_berikut")?.also { require(it.length <= 200 && it.none(Char::isISOControl)) { "Kursor tidak sah." } })
        }

        fun merge(old: List<KspMutasiItem>, page: List<KspMutasiItem>): List<KspMutasiItem> {
            val seen = old.mapTo(HashSet(), { it.id })
            // seen.add returns false for ids already seen, so repeats from old or from earlier in
            // page are dropped.
            return old + page.filter { seen.add(it.id) }
        }

        fun path(batas: Int = 20, kursor: String? = null): String {
            require(batas in 1..50)
            val q = kursor?.let { "&kursor=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
            return "/anggota/mutasi?batas=$batas$q"
        }
    }
}
