/*
 * Carries one audit entry: the action, resulting status and metadata text.
 */
package id.fenrorel.app

data class FsmAudit(val action: String, val afterStatus: String, val metadata: String)
