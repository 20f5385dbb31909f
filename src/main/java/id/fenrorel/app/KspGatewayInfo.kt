package id.fenrorel.app

import org.json.JSONObject

/** Info gateway sandbox: mode, bank & biaya simulasi. */
data class KspGatewayInfo(
    val mode: String,            // selalu "sandbox"; gateway lain ditolak saat parse
    val bank: List<String>,
    val feeTransfer: Long,
    val feePpob: Long,
) {
    companion object {
        fun parse(j: JSONObject): KspGatewayInfo {
            val d = j.kspbItem()
            // Hanya gateway yang menandai dirinya sandbox (sandbox = true dan mode "sandbox")
            // yang diterima; selain itu ditolak.
            if (!(d.opt("sandbox") == true && d.getString("mode") == "sandbox")) {
                // Only a JSON boolean true matches here; a string "true" is rejected, and a
                // missing "mode" throws.
                throw IllegalArgumentException("Gateway bukan sandbox.")
            }
            val bank = d.getJSONArray("bank")
            val fee = d.getJSONObject("fee")
            // mode is fixed because only "sandbox" gets past the check above.
            return KspGatewayInfo(
                mode = "sandbox",
                bank = List(bank.length()) { bank.getString(it) },
                feeTransfer = fee.int("transfer", 0L),
                feePpob = fee.int("ppob", 0L),
            )
        }
    }
}
