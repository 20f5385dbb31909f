package id.fenrorel.app

// Muat ulang daftar.
internal class ListRefresh(private val screens: FsmScreens) : () -> Unit { override fun invoke() = screens.list() }
