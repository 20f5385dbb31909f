/*
 * Completes an own-profile request by removing its call from artworkCalls and parsing the reply
 * into an OwnProfile. A parsed profile is cached with an elapsedRealtime timestamp. Then done
 * receives either the profile or an error message.
 */
package id.fenrorel.app

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import okhttp3.Call

internal class OwnProfileReplyHandler(
    private val call: Ref.ObjectRef<Call?>,
    private val activity: MainActivity,
    private val done: (OwnProfile?, String?) -> Unit,
    private val user: Long,
    private val company: Long,
    private val employee: Long
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        call.element?.let(activity.artworkCalls::remove)
        // Parse exceptions turn into null, so a malformed success body reports r.error or the
        // fallback text.
        val p =
            if (r.success) runCatching { OwnProfile.parse(r.json, user, company, employee) }.getOrNull() else null
        if (p != null) {
            activity.ownProfile = p
            activity.ownProfileAt = SystemClock.elapsedRealtime()
        }
        done(p, if (p == null) r.error ?: "Profil belum dapat dibaca sesuai kontrak perusahaan." else null)
    }
}
