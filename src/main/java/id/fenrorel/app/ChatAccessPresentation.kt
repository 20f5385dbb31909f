package id.fenrorel.app

/**
 * Maps independent chat probes to one conservative user-facing state. Bootstrap decides when chat is not
 * ready, but a successful bootstrap must not mask an inbox-only maintenance or subscription problem.
 */
internal object ChatAccessPresentation {
    fun state(freshBootstrap: Boolean, bootstrap: String, lastBootstrap: String, inbox: String?): String {
        // Without a fresh bootstrap, a last "ready" counts only as "syncing", and unknown states
        // hide chat.
        val base = if (freshBootstrap) bootstrap else when (lastBootstrap) {
            "maintenance", "subscription" -> lastBootstrap
            "ready" -> "syncing"
            else -> "hidden"
        }
        if (base !in setOf("ready", "syncing")) return base
        // The !! holds because null is not in the set.
        if (inbox in setOf("maintenance", "subscription", "hidden")) return inbox!!
        if (base == "syncing") return "syncing"
        // A null or unrecognised inbox keeps a fresh ready bootstrap at "syncing".
        return if (inbox == "ready") "ready" else "syncing"
    }

    /** Maps a failed inbox request to a chat state. */
    fun inboxFailure(previous: String, status: Int, code: String, leaseValid: Boolean): String = when {
        // Any of these statuses hides chat unless the code names subscription or maintenance.
        status in setOf(401, 403, 404) ||
            code in setOf("MODULE_DISABLED", "ROLE_NOT_ALLOWED", "COMPANY_DISABLED", "SUBSCRIPTION_EXPIRED", "MAINTENANCE") ->
            when (code) {
                "SUBSCRIPTION_EXPIRED" -> "subscription"
                "MAINTENANCE" -> "maintenance"
                else -> "hidden"
            }
        // Any other failure keeps the last authoritative state.
        previous in setOf("hidden", "maintenance", "subscription") -> previous
        previous == "ready" && leaseValid -> "ready"
        else -> "syncing"
    }
}
