/*
 * Accepts a face sample for a pose only when it reports one face, is flagged inside, has at least
 * 110 face pixels and meets that pose's yaw, pitch, smile or width-ratio limits.
 */
package id.fenrorel.app

import kotlin.math.abs

object PoseRules {
  fun accepts(pose: Pose, f: FaceSample): Boolean = f.count == 1 && f.inside && f.facePixels >= 110 && when (pose) {
    Pose.FRONT -> abs(f.yaw) < 8f && abs(f.pitch) < 6f
    Pose.LEFT -> f.yaw >= 18f
    Pose.RIGHT -> f.yaw <= -18f
    Pose.UP -> f.pitch >= 10f
    Pose.DOWN -> f.pitch <= -10f
    Pose.SMILE -> f.smile >= 0.50f && abs(f.yaw) < 8f && abs(f.pitch) < 6f
    Pose.NEAR -> f.widthRatio in 0.45f..0.65f && abs(f.yaw) < 8f && abs(f.pitch) < 6f
  }
}
