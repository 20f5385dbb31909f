package id.fenrorel.app

import android.os.SystemClock

internal class PdfPrintPermission(
    private val screens: KspScreens,
    private val permission: String,
) : () -> Boolean {
    // Printing stays allowed only while the screen runs, the print identity holds and the context is under a minute old.
    override fun invoke(): Boolean {
        return !screens.stopped && screens.printIdentityValid() && {
            // A negative elapsed value fails, and so does 60 000 ms or more.
            val elapsed = SystemClock.elapsedRealtime() - screens.contextAt
        0L <= elapsed && elapsed < 60_000L && screens.context?.allows(permission) == true }()
    }
}
