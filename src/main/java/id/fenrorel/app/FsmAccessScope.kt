/*
 * Tags an access scope with generation, company and user; readyFor needs state "ready", exact
 * matches on all three, and positive ids.
 */
package id.fenrorel.app

data class FsmAccessScope(val generation: Int, val company: Long, val user: Long, val state: String, val duty: Boolean = false) {
    fun readyFor(generation: Int, company: Long, user: Long) = state == "ready" && this.generation == generation && this.company == company && this.user == user && company > 0 && user > 0
}
