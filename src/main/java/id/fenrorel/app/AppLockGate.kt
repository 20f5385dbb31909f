package id.fenrorel.app

/**
 * The app-lock gate behind MainActivity.gate: while locked, the shell neither navigates nor takes
 * input; settings() is where the lock is offered after a login.
 */
class AppLockGate(private val activity: MainActivity) {
    var locked = false

    fun settings() {}

    fun unlock() { locked = false }
}
