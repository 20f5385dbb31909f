/*
 * Checks face samples against a two-step sequence: a frontal pose, then a smile.
 */
package id.fenrorel.app

object FrontSmileChallenge {
    val poses = listOf(Pose.FRONT, Pose.SMILE)
    /**
     * An out-of-range index returns false before poses is read, and step 0 also needs smile below
     * 0.35.
     */
    fun accepts(index: Int, sample: FaceSample) = index in poses.indices && PoseRules.accepts(poses[index], sample) && (index != 0 || sample.smile < .35f)
}
