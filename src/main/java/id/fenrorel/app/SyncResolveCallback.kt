package id.fenrorel.app

import org.json.JSONObject

/** Menerapkan hasil penyelesaian dari server, lalu melanjutkan pengiriman. */
internal class SyncResolveCallback(
    private val screens: KspScreens
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        // Resolve runs first so send works on the updated store.
        screens.store.resolve(j)
        screens.send()
    }
}
