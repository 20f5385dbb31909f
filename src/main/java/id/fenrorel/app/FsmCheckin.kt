package id.fenrorel.app

/** State check-in. */
data class FsmCheckin(
    val id: Long,
    val method: String,
    val state: String,
)
