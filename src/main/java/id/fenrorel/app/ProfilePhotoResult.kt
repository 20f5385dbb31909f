package id.fenrorel.app

import android.graphics.Bitmap

/**
 * Returns the cached own photo when present, otherwise loads it from the profile's photo target.
 */
internal class ProfilePhotoResult(
    private val done: (Bitmap?) -> Unit,
    private val host: MainActivity,
) : (OwnProfile?, String?) -> Unit {
    override fun invoke(profile: OwnProfile?, error: String?) {
        // The error text is ignored. A missing profile or an unavailable photo yields null.
        if (profile == null || !profile.photoAvailable) return done(null)
        // A cached photo returns at once and skips loading.
        host.ownPhoto?.let { return done(it) }
        val target = OwnProfile.photoTarget(host.base, profile.photoUrl!!)
        // When there is no usable target, done gets null and nothing is loaded.
        if (target == null) return done(null)
        host.privateImage(target, ProfilePhotoCallback(host, done))
    }
}
