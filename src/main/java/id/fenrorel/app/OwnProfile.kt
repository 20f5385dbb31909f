package id.fenrorel.app

import java.time.LocalDate

import okhttp3.HttpUrl.Companion.toHttpUrl

import org.json.JSONObject

/**
 * The signed-in user's own profile: the caller's identity and membership record.
 * Fields absent or JSON `null` server-side are null here.
 */
data class OwnProfile(
    val user: Long,
    val company: Long,
    val employee: Long?,
    val name: String,
    val initials: String?,
    val username: String?,
    val email: String?,
    val phone: String?,
    val number: String?,
    val department: String?,
    val position: String?,
    val team: String?,
    val employment: String?,
    /** Calendar join date, parsed from the ISO `YYYY-MM-DD` wire value. */
    val joined: LocalDate?,
    /** The member's company role. */
    val role: String?,
    val photoAvailable: Boolean,
    val photoUrl: String?,
) {
    companion object {
        /**
         * Validates an untrusted own-profile response. Fails closed — not `ok:true`, not the
         * signed-in user's own tenant pair, a missing `employee_id` key, an employee link that is
         * not the signed-in employee (a non-positive [employee] means no link is expected), a
         * missing `photo_url` key, a `photo_available` disagreeing with `photo_url`, or an
         * unparseable `join_date` — throws.
         */
        fun parse(j: JSONObject, user: Long, company: Long, employee: Long): OwnProfile {
            // Non-positive caller ids are rejected up front rather than matched against wire
            // values.
            require(j.opt("ok") == true && user > 0 && company > 0)
            val p = j.getJSONObject("profile")
            require(Wire.long(p, "user_id", 1) == user && Wire.long(p, "company_id", 1) == company)
            // isNull is true for an absent key too, so presence is checked first to reject a
            // missing key instead of reading it as no link.
            require(p.has("employee_id"))
            val linked = if (p.isNull("employee_id")) null else Wire.long(p, "employee_id", 1)
            // Non-positive employee becomes null, so an unlinked caller needs a JSON null link and
            // a linked one needs exactly its own id; employee 0 with employee_id 7 fails.
            require(linked == employee.takeIf { it > 0 })
            // `photo_available` and `photo_url` must describe the same fact: a URL exactly when a
            // photo is available.
            val available = Wire.flag(p.get("photo_available"))
            // Same reason: an absent key must fail, not count as no photo.
            require(p.has("photo_url"))
            val photo = Wire.optional(p, "photo_url")
            require(available == (photo != null))
            return OwnProfile(
                user = user, company = company, employee = linked,
                name = Wire.text(p, "name"),
                initials = Wire.optional(p, "initials"),
                username = Wire.optional(p, "username"),
                email = Wire.optional(p, "email"),
                phone = Wire.optional(p, "phone"),
                number = Wire.optional(p, "employee_no"),
                department = Wire.optional(p, "department"),
                position = Wire.optional(p, "position"),
                team = Wire.optional(p, "team"),
                employment = Wire.optional(p, "employment_type"),
                joined = Wire.optional(p, "join_date")?.let { LocalDate.parse(it) },
                role = Wire.optional(p, "member_role"),
                photoAvailable = available,
                photoUrl = photo,
            )
        }

        /**
         * The requestable photo endpoint for a server-issued `photo_url` path, or null when the
         * value does not resolve against [base], is not https, is not same-origin with [base], or
         * resolves to anything other than the one photo path without query or fragment.
         */
        fun photoTarget(base: String, path: String): String? = runCatching {
            // A malformed base throws inside runCatching and also yields null.
            val resolved = base.toHttpUrl().resolve(path) ?: return null
            // An absolute URL or "//host" path can resolve to another origin, so the resolved URL
            // is checked, not path; a failed require becomes null.
            require(
                resolved.scheme == "https" && ApiClient.sameOrigin(base, resolved.toString()) &&
                    resolved.encodedPath == "/api/v1/me/photo" &&
                    resolved.query == null && resolved.fragment == null,
            )
            resolved.toString()
        }.getOrNull()
    }
}
