/*
 * Maps a request path and HTTP method to the capability that guards it, and checks that capability
 * through a caller-supplied callback.
 */
package id.fenrorel.app

/** Resource-level overtime checks. */
object OvertimeAccess {
    const val CAPABILITY = "overtime_request"
    private const val ROOT = "/api/v1/overtime"
    private const val ATTACHMENTS = "$ROOT/attachments"
    private const val POLICY = "$ATTACHMENTS/policy"
    /**
     * The id must be positive with no leading zero, so "/attachments/12" matches but
     * "/attachments/0" and "/attachments/012" do not.
     */
    private val ATTACHMENT_ID = Regex("""/api/v1/overtime/attachments/[1-9][0-9]*""")

    fun capabilityFor(path: String, method: String): String? {
        // A path with a query or fragment never matches.
        if (path.any { it == '?' || it == '#' }) return null
        val owned = when (method) {
            "GET" -> path == ROOT || path == POLICY || ATTACHMENT_ID.matches(path)
            "POST" -> path == ROOT || path == ATTACHMENTS
            "DELETE" -> ATTACHMENT_ID.matches(path)
            else -> false
        }
        return CAPABILITY.takeIf { owned }
    }

    /**
     * Unknown routes give null, so canSelf is not called and the result is false.
     */
    fun allows(path: String, method: String, canSelf: (String) -> Boolean): Boolean =
        capabilityFor(path, method)?.let(canSelf) == true
}
