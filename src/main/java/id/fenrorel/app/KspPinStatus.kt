/*
 * Turns a server JSON item into one member's PIN state and derives Indonesian labels from it.
 * parse checks that member_id matches and that status is one of three known values. It reads
 * locked_until with the SQL-style pattern and keeps set_at as text. label and explanation test the
 * lock first and the status second, so an active lock outranks every status.
 */
package id.fenrorel.app

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

data class KspPinStatus(
    val member: Long,
    val status: String,
    val lockedUntil: LocalDateTime?,
    val setAt: String?,
) {
    /**
     * Only an active PIN needs the old PIN for a change; this feeds the needsOld flag of
     * KspPin.validate.
     */
    val needsOld: Boolean get() = status == "active"
    /**
     * The lock must end strictly after now; a lockedUntil equal to now already counts as unlocked.
     */
    fun locked(now: LocalDateTime): Boolean = lockedUntil?.isAfter(now) == true

    fun label(now: LocalDateTime): String = when {
        locked(now) -> "Terkunci sampai ${until(now)}"
        status == "active" -> "Aktif"
        status == "reset" -> "Direset pengurus"
        else -> "Belum dibuat"
    }

    fun explanation(now: LocalDateTime): String = when {
        locked(now) -> "PIN terkunci karena 5 kali salah. Coba lagi ${until(now)}. Selama terkunci PIN tidak dapat dipakai atau diubah."
        status == "active" -> "PIN dipakai kasir untuk bayar dengan saldo atau kasbon. Untuk mengganti, isi PIN lama lalu PIN baru dua kali." +
            (setAt?.let { "\nDibuat/diubah: $it" }.orEmpty())
        status == "reset" -> "PIN direset pengurus. Buat PIN baru."
        else -> "Anda belum punya PIN belanja. Buat PIN 6 angka agar bisa bayar dengan saldo atau kasbon di kasir."
    }

    private fun until(now: LocalDateTime): String {
        // Both callers call this only after locked(now) is true, so lockedUntil is non-null here.
        val t = lockedUntil!!
        // A lock ending later the same day reads like "pukul 14.30 WIB"; one ending on another day
        // gets the full date before the time.
        return if (t.toLocalDate() == now.toLocalDate()) "pukul ${t.format(DateTimeFormatter.ofPattern("HH.mm"))} WIB"
        else "${t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH.mm"))} WIB"
    }

    companion object {
        private val SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        fun parse(item: JSONObject, member: Long): KspPinStatus {
            // A mismatch, or a missing member_id, throws instead of showing another member's
            // status.
            require(KspContract.integer(item, "member_id", 1L) == member) { "Status PIN bukan milik anggota ini." }
            val status = item.getString("status")
            require(status in setOf("not_set", "active", "reset")) { "Status PIN tidak dikenali." }
            return KspPinStatus(
                member = member,
                status = status,
                lockedUntil = if (item.isNull("locked_until") || !item.has("locked_until")) {
                    null
                } else {
                    // Text not in the yyyy-MM-dd HH:mm:ss form throws DateTimeParseException, and
                    // that aborts the whole parse.
                    LocalDateTime.parse(item.getString("locked_until"), SQL)
                },
                setAt = if (item.isNull("set_at") || !item.has("set_at")) {
                    null
                } else {
                    // Keeps the first 19 characters, the length of the yyyy-MM-dd HH:mm:ss form,
                    // and drops any suffix.
                    item.getString("set_at").take(19)
                },
            )
        }
    }
}
