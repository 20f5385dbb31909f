package id.fenrorel.app

import org.json.JSONObject

/** Jawaban POST /akad/otp: terkirim atau tidak, ke mana, sampai kapan, dan jeda kirim ulang. */
internal class KspAkadOtp(val terkirim: Boolean, val kirimKe: String, val kedaluwarsa: String?, val ulangDetik: Long) {
    companion object {
        fun parse(j: JSONObject): KspAkadOtp {
            val o = kspbItem(j)
            return KspAkadOtp(o.bool("terkirim"), o.optString("kirim_ke"), o.str("kedaluwarsa"), o.intOrNull("ulang_detik") ?: 0)
        }
    }
}
