package id.fenrorel.app

/** Sets the evidence id on the checklist item stored under [key], if any. */
internal class FsmScreensApplyResume(
    private val key: String?, private val screens: FsmScreens
) : (Long) -> Unit {
    override fun invoke(eid: Long) {
        // A null key leaves every item unchanged.
        val s = key ?: return
        // Keys not already in checks are skipped, never added.
        screens.checks[s]?.let { screens.checks[s] = it.copy(evidenceId = eid) }
    }
}
