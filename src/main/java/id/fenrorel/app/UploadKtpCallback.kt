/*
 * Runs after a fresh profile fetch and uploads the captured KTP photo only if several checks pass
 * in order. These are matching identity, unchanged KTP processing policy, a foreground KTP screen,
 * and a readable photo file of acceptable size. Any failed check ends by calling done with a
 * synthetic ApiReply instead of sending. On success the photo goes out as a JPEG data URL, and the
 * server reply reaches the same done.
 */
package id.fenrorel.app

import android.util.Base64
import java.io.File

class UploadKtpCallback(
    private val user: Long,
    private val company: Long,
    private val done: (ApiReply) -> Unit,
    private val activity: MainActivity,
    private val expected: KtpPolicy,
    private val file: File
) : (ApiReply) -> Unit {
    override fun invoke(fresh: ApiReply) {
        // freshUser is null when the fetch failed or the id or org differs; for example, a profile
        // from another company yields 403.
        val freshUser = fresh.json.optJSONObject("me")?.takeIf {
            fresh.success && it.optLong("id") == user &&
                it.optJSONObject("org")?.optLong("id") == company
        }
        if (freshUser == null) {
            done(
                ApiReply(
                    403,
                    org.json.JSONObject(),
                    fresh.error ?: "Identitas akun belum dapat dikonfirmasi."
                )
            )
            return
        }
        // me is replaced first so that ktpPolicy reads the fresh profile.
        activity.me = freshUser
        val current = activity.ktpPolicy()
        if (!expected.sameProcessing(current)) {
            done(
                ApiReply(
                    409,
                    org.json.JSONObject().put(
                        "code",
                        if (current.done) "KTP_ALREADY_DONE" else "KTP_POLICY_CHANGED"
                    ),
                    if (current.done) {
                        "KTP sudah diterima. Periksa status untuk melanjutkan."
                    } else {
                        "Kebijakan pemeriksaan KTP berubah. Periksa keterangan terbaru sebelum memilih foto kembali."
                    }
                )
            )
            return
        }
        if (!activity.foreground || !activity.ktpScreenCurrent()) {
            done(ApiReply(409, org.json.JSONObject(), "Buka kembali layar KTP sebelum mengirim foto."))
            return
        }
        val encoded = runCatching {
            // The size must be 1 to 4,194,304 bytes; a missing or empty file fails require, is
            // caught by runCatching, and produces the 422 reply.
            require(file.isFile && file.length() in 1..4_194_304)
            Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
        }.getOrNull()
        if (encoded == null) {
            done(
                ApiReply(
                    422,
                    org.json.JSONObject(),
                    "Foto tidak tersedia. Ambil ulang KTP."
                )
            )
            return
        }
        activity.request(
            "/api/v1/onboarding/ktp",
            org.json.JSONObject().put(
                "photo_base64",
                "data:image/jpeg;base64,$encoded"
            ),
            done = done
        )
    }
}
