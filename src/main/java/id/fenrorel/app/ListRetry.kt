package id.fenrorel.app

// Coba lagi muat daftar.
internal class ListRetry(private val screens: FsmScreens) : () -> Unit { override fun invoke() = screens.list() }
