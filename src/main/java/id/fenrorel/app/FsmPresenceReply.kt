/*
 * Immutable reply holding ok/stored flags, optional reason, duty, and optional interval limits in
 * seconds.
 */
package id.fenrorel.app

data class FsmPresenceReply(
  val ok: Boolean,
  val stored: Boolean,
  val reason: String?,
  val duty: String,
  val intervalSeconds: Int?,
  val minIntervalSeconds: Int?
)
