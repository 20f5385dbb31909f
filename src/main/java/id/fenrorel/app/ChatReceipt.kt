/*
 * Derives a message's receipt status from a server JSON reply, after checking that the reply
 * matches the message, that no recipient appears twice across read, delivered and pending, and
 * that both counts equal their lists.
 */
package id.fenrorel.app

import org.json.JSONObject

enum class ChatReceipt(val mark: String, val label: String) {
    SENT("✓", "Terkirim ke server"), DELIVERED("✓✓", "Tersampaikan ke semua penerima"), READ("✓✓", "Dibaca semua penerima");

    companion object {
        fun parse(j: JSONObject, message: Long): ChatReceipt {
            require(j.opt("ok") == true && IChatContract.id(j.opt("message_id")) == message)
            val audience = listOf("read", "delivered", "pending")
                .map { key -> IChatContract.list(j, key).map { IChatContract.id(it.opt("user_id")) ?: error("Recipient ID") } }
            require(audience.flatten().distinct().size == audience.sumOf(List<Long>::size))
            fun count(key: String): Int { val value = j.opt(key); require(value is Int && value >= 0); return value }
            require(count("read_count") == audience[0].size && count("delivered_count") == audience[1].size)
            // No recipients or any pending gives SENT; otherwise an empty delivered list means
            // READ, e.g. 2 read and 0 delivered.
            return when {
                audience.flatten().isEmpty() || audience[2].isNotEmpty() -> SENT
                audience[1].isEmpty() -> READ
                else -> DELIVERED
            }
        }
    }
}
