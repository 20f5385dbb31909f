/*
 * Photo is enabled only when the policy is Ready. Video also needs that policy's videoEnabled. Any
 * other state turns both off.
 */
package id.fenrorel.app

object OvertimeButtons {
    fun state(policyState: OvertimePolicyState): OvertimeButtonState =
        if (policyState is OvertimePolicyState.Ready) {
            OvertimeButtonState(photo = true, video = policyState.policy.videoEnabled)
        } else {
            OvertimeButtonState(photo = false, video = false)
        }
}
