/*
 * Judges only /api/v1/me replies. A 401 with UNAUTHORIZED means revoked, a success with a positive
 * me id means valid, and anything else means unknown.
 */
package id.fenrorel.app

object SessionValidation {
    fun assess(path: String, reply: ApiReply): SessionVerdict {
        if (path != "/api/v1/me") return SessionVerdict.UNKNOWN
        if (reply.status == 401 && reply.errorCode == "UNAUTHORIZED") return SessionVerdict.REVOKED
        if (reply.success && (reply.json.optJSONObject("me")?.optLong("id") ?: 0L) > 0L) return SessionVerdict.VALID
        return SessionVerdict.UNKNOWN
    }
}
