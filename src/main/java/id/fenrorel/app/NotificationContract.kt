package id.fenrorel.app

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

/** The company-notification reply rules; ids follow the same rule as the chat's. */
object NotificationContract {
    fun id(value: Any?): Long? = IChatContract.id(value)

    /** The item's published_at on this phone's clock, or "—" when it has none. */
    fun published(item: JSONObject): String = IChatContract.instant(item, "published_at")
        ?.atZone(ZoneId.systemDefault())?.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale("id", "ID"))) ?: "—"
}
