package id.fenrorel.app

/** Delivers the reply only if no newer request has started since. */
internal class ReadCallHandler(
    private val generation: Int,
    private val screens: EmployeeScreens,
    private val done: (ApiReply) -> Unit,
) : (ApiReply) -> Unit {
    /**
     * Replies from older generations are dropped without calling done.
     */
    override fun invoke(r: ApiReply) = if (generation == screens.epoch) done(r) else Unit
}
