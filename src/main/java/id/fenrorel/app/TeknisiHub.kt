package id.fenrorel.app

/**
 * Hub Teknisi: Jadwal teknisi (ISP) dan Smart Hand (FSM) dikelompokkan
 * di bawah satu entri. Fungsi-fungsinya murni, sehingga urutan,
 * kemunculan, dan pintasan beranda ditata di satu tempat.
 */
object TeknisiHub {
    /** Tujuan Jadwal teknisi (ISP). */
    const val ISP = "Jadwal teknisi"

    /** Tujuan Smart Hand (FSM). */
    const val FSM = "Smart Hand"

    /** Entri hub di beranda. */
    const val ROUTE = "Teknisi"

    /**
     * Daftar yang disajikan dalam urutan tetap: Jadwal teknisi dulu,
     * baru Smart Hand. Salah satu atau keduanya. Tanpa akses: kosong.
     */
    fun entries(isp: Boolean, fsm: Boolean): List<String> =
        listOfNotNull(
            ISP.takeIf { isp },
            FSM.takeIf { fsm },
        )

    /** Pintu dimunculkan bila setidaknya salah satu fitur tersedia. */
    fun visible(isp: Boolean, fsm: Boolean): Boolean =
        entries(isp, fsm).isNotEmpty()

    /**
     * Kotak Role Beranda: Driver bila ada, lalu satu pintu [ROUTE]
     * bila salah satu fitur teknisi tersedia.
     */
    fun roleTiles(driver: Boolean, isp: Boolean, fsm: Boolean): List<String> =
        listOfNotNull(
            "Driver".takeIf { driver },
            ROUTE.takeIf { visible(isp, fsm) },
        )

    /**
     * Tujuan langsung bila hanya satu fitur tersedia; selain itu null.
     */
    fun direct(isp: Boolean, fsm: Boolean): String? =
        entries(isp, fsm).singleOrNull()

    /**
     * Pintasan beranda: buang entri "Jadwal teknisi" dan, bila belum ada,
     * sisipkan pintu [ROUTE] sesudah Driver (atau di awal bila tanpa Driver).
     */
    fun homeShortcuts(
        base: List<Triple<String, String, String>>,
    ): List<Triple<String, String, String>> {
        // Only "Jadwal teknisi" rows are dropped; Smart Hand rows stay. The filter copies, so base
        // is never changed.
        val out = base.filter { it.first != ISP }.toMutableList()
        // Adding only when absent means a second pass returns the same list and never yields two
        // doors.
        if (out.none { it.first == ROUTE }) {
            // Sisip setelah Driver bila ada.
            val driverAt = out.indexOfFirst { it.first == "Driver" }
            // [Driver, X] gives driverAt 0 and at 1, so [Driver, Teknisi, X]; without Driver the
            // door goes first.
            val at = if (driverAt >= 0) driverAt + 1 else 0
            out.add(at, Triple(ROUTE, "Teknisi", "location"))
        }
        return out
    }
}
