/*
 * Parses a chat room from server JSON and rejects unknown kinds, blank names and negative unread
 * counts.
 */
package id.fenrorel.app

import org.json.JSONObject

data class IChatRoom(val id: Long, val name: String, val kind: String, val unread: Int, val last: JSONObject?, val raw: JSONObject) {
    companion object {
        fun parse(j: JSONObject): IChatRoom {
            val id = IChatContract.id(j.opt("id")) ?: error("Room ID")
            val kind = j.getString("kind")
            // Any kind other than dm, group or broadcast throws IllegalArgumentException.
            require(kind in setOf("dm", "group", "broadcast"))
            val name = j.getString("name")
            require(name.isNotBlank())
            val unread = j.getInt("unread")
            require(unread >= 0)
            // last_message is optional and becomes null when it is absent or not an object.
            return IChatRoom(id, name, kind, unread, j.optJSONObject("last_message"), j)
        }
    }
}
