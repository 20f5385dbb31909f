package id.fenrorel.app

import org.json.JSONObject

/**
 * Entry rules for "own task": whether the entry is shown and which
 * subtitles the hub, catalog and driver panels use. The entry is visible
 * only when the route is available and task access is both enabled and
 * allows own tasks.
 */
object OwnTaskEntry {
    /** Hub panel title and subtitle. */
    const val HUB_TITLE = "Tugas saya"
    const val HUB_SUBTITLE = "Tambah tugas sendiri dan lapor selesai"
    /** Catalog card subtitle. */
    const val CATALOG_OWN =
        "Penugasan, laporan dan tambah tugas sendiri"
    const val CATALOG_DEFAULT = "Penugasan dan laporan pekerjaan"
    /** Driver panel: subtitle follows the permission (finishing only vs. +Own). */
    const val DRIVER_OWN = "Mulai perjalanan, lapor selesai dan tambah tugas sendiri"
    const val DRIVER_DEFAULT = "Mulai perjalanan dan lapor selesai"

    /**
     * All three must hold; a missing route hides the entry even when access allows own tasks.
     */
    fun visible(access: TaskAccess, routeAvailable: Boolean): Boolean =
        routeAvailable && access.enabled && access.own

    /** Variant that parses the task access from a profile JSON. */
    fun visible(me: JSONObject, routeAvailable: Boolean): Boolean =
        visible(TaskAccess.parse(me), routeAvailable)

    /**
     * The own flag only picks wording and does not affect visibility.
     */
    fun catalogSubtitle(own: Boolean): String = if (own) CATALOG_OWN else CATALOG_DEFAULT

    fun driverSubtitle(own: Boolean): String = if (own) DRIVER_OWN else DRIVER_DEFAULT
}
