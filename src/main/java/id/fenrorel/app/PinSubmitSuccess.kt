/*
 * Accepts the reply only if it is for the current member and its status is active, because require
 * throws otherwise. It then reopens the PIN screen with a created or changed message chosen by
 * needsOld.
 */
package id.fenrorel.app

import org.json.JSONObject

internal class PinSubmitSuccess(
    private val screens: KspScreens,
    private val st: KspPinStatus,
) : (JSONObject) -> Unit {
    override fun invoke(res: JSONObject) {
        val item = res.getJSONObject("item")
        require(KspContract.integer(item, "member_id", 1L) == screens.context!!.member && item.getString("status") == "active")
        screens.pin(if (st.needsOld) "PIN belanja berhasil diubah." else "PIN belanja berhasil dibuat.")
    }
}
