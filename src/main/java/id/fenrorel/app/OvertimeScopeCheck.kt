package id.fenrorel.app

/** Checks the captured scope against the activity's current session and view state. */
internal class OvertimeScopeCheck(
    private val captured: OvertimeScope,
    private val host: MainActivity,
) : () -> Boolean {
    /**
     * Builds a new scope from the current host state. The flag is false once the activity is
     * destroyed or there is no session.
     */
    override fun invoke(): Boolean = captured.accepts(
        OvertimeScope(
            host.sessionGeneration,
            host.viewGeneration,
            host.companyId(),
            host.userId(),
            host.store.token,
        ),
        !host.isDestroyed && host.hasSession(),
    )
}
