package id.fenrorel.app

import org.json.JSONObject

/** Turns a failed drain reply into an error message. */
internal object FsmScreensDrainOut : (Int, JSONObject) -> String {
    /**
     * Given to FsmQueue.result so each failure carries the FsmContract error text.
     */
    override fun invoke(s: Int, j: JSONObject): String = FsmContract.error(s, j)
}
