package id.fenrorel.app

internal class OwnCancelReply(
    private val task: WorkTask,
    private val screens: TaskScreens,
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // A refused cancel leaves the task as it is. Tracking is stopped only if it is active for
        // this task, with a cancellation reason, before the list reopens.
        if (!r.success) return screens.ui.message("Tugas sendiri", OwnTaskContract.error(r))
        if (TaskLocationSession.active(task.id)) TaskLocationSession.stop(task.id, "Tugas dibatalkan")
        screens.open(false, task.date)
        screens.ui.message("Tugas dibatalkan", OwnTaskContract.cancelMessage(r))
    }
}
