/*
 * Parses a wallet response that must be marked ok and hold exactly two cards, kesehatan then
 * ketenagakerjaan, plus a non-blank disclaimer; any deviation throws.
 */
package id.fenrorel.app

import org.json.JSONObject

class BpjsWallet(val cards: List<BpjsCard>, val disclaimer: String) {
    companion object {
        fun parse(j: JSONObject): BpjsWallet {
            require(j.get("ok") == true)
            val array = j.getJSONArray("cards")
            require(array.length() == 2)
            val cards = (0 until array.length()).map { BpjsCard.parse(array.getJSONObject(it)) }
            require(cards.map { it.type } == listOf("kesehatan", "ketenagakerjaan"))
            val disclaimer = j.getString("disclaimer")
            require(disclaimer.isNotBlank())
            return BpjsWallet(cards, disclaimer)
        }
    }
}
