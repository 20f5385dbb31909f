package id.fenrorel.app

import org.json.JSONObject

/**
 * 404 berarti server tidak mengenal catatan yang belum pasti ini; catatannya
 * dikembalikan lalu dikirim ulang. Kegagalan lain hanya ditampilkan.
 */
internal class SyncUnsureCallback(
    private val screens: KspScreens,
    private val unsure: List<JSONObject>
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        if (r.status == 404) {
            screens.store.revert(unsure.map { it.getString("client_id") }.toSet())
            // Reverted records go out again at once; the return skips the error message.
            screens.send()
            return
        }
        screens.error(KspContract.safeError(r))
    }
}
