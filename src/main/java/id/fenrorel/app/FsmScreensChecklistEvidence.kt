package id.fenrorel.app

/** Remember the minted evidence id against the checklist item key. */
internal class FsmScreensChecklistEvidence(
    private val screens: FsmScreens, private val item: FsmChecklistItem
) : (Long) -> Unit {
    override fun invoke(eid: Long) {
        // An item missing from checks is added from item, so the id is kept.
        screens.checks[item.key] = (screens.checks[item.key] ?: item).copy(evidenceId = eid)
    }
}
