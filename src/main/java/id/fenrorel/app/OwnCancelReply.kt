package id.fenrorel.app

internal class OwnCancelReply(
    private val task: WorkTask,
    private val screens: TaskScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // Tracking is stopped only if it is active for this task, with a cancellation reason,
        // before the list reopens.
        if (TaskLocationSession.active(task.id)) TaskLocationSession.stop(task.id, "Tugas dibatalkan")
        screens.open(false, task.date)
        screens.ui.message("Tugas dibatalkan", OwnTaskContract.cancelMessage(r))
    }
}
