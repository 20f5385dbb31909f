/*
 * Chooses which face poses to capture and builds the enrollment request. compact reads whether the
 * server's status lists the "ringkas" mode, sequence picks the poses, accepts checks one
 * verification frame, and enrollmentBody packs the captured frames.
 */
package id.fenrorel.app

import org.json.JSONArray
import org.json.JSONObject

object FaceCapturePlan {
    /**
     * Hanya error kompatibilitas (503 `layanan_belum_mendukung`) pada mode
     * `ringkas` yang jatuh ke alur pendaftaran lengkap.
     */
    fun needsLegacyEnrollment(compact: Boolean, reply: ApiReply) =
        compact && reply.status == 503 &&
            reply.json.optString("code") == "layanan_belum_mendukung"

    fun compact(status: JSONObject): Boolean {
        val modes = status.optJSONArray("enrollModes") ?: return false
        return (0 until modes.length()).any { modes.opt(it) == "ringkas" }
    }

    fun sequence(
        enrollment: Boolean, compact: Boolean, smile: Boolean, glasses: Boolean
    ): List<Pose> = when {
        // Without enrollment, two frames are taken. The second frame is a smile when a smile is
        // required and another front pose otherwise.
        !enrollment -> listOf(Pose.FRONT, if (smile) Pose.SMILE else Pose.FRONT)
        // Full enrollment is 10 poses, or 14 with glasses.
        compact -> listOf(Pose.FRONT, Pose.SMILE)
        else -> listOf(
            Pose.FRONT, Pose.LEFT, Pose.RIGHT, Pose.UP, Pose.DOWN, Pose.NEAR, Pose.SMILE
        ) + (if (glasses) listOf(
            Pose.FRONT, Pose.LEFT, Pose.RIGHT, Pose.SMILE
        ) else emptyList()) + listOf(Pose.FRONT, Pose.FRONT, Pose.FRONT)
    }

    fun accepts(index: Int, sample: FaceSample, smile: Boolean): Boolean {
        // Only the two-pose verification list is checked, so only index 0 or 1 can pass.
        val poses = sequence(false, false, smile, false)
        // When a smile is required, the first front frame is also rejected if its smile score is
        // 0.35 or higher.
        return index in poses.indices && PoseRules.accepts(poses[index], sample) &&
            (index != 0 || !smile || sample.smile < 0.35f)
    }

    fun enrollmentBody(frames: List<String>, glasses: Boolean, compact: Boolean): JSONObject {
        // Compact mode must send exactly two frames, matching the two pose names below. Otherwise
        // require throws IllegalArgumentException.
        if (compact) require(frames.size == 2)
        return JSONObject().put("images", JSONArray(frames)).put("glasses", glasses).apply {
            if (compact) {
                put("mode", "ringkas")
                    .put("poses", JSONArray(listOf("lurus", "senyum")))
            }
        }
    }

    fun error(json: JSONObject, fallback: String): String = SafeErrors.face(json, fallback)
}
