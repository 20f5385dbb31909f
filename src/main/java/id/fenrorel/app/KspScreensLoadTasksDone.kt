package id.fenrorel.app

import org.json.JSONObject

internal class KspScreensLoadTasksDone(
    private val screens: KspScreens,
    private val done: (List<JSONObject>, Int) -> Unit,
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // Clears paket before handing the items on, with the batch limit fixed at KspQueue.BATCH.
        screens.paket = null
        done(records(j, "items"), KspQueue.BATCH)
    }
}
