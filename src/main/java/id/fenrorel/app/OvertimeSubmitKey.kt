/*
 * Returns the same request key while the JSON body stays unchanged, and draws a new key once it
 * changes.
 */
package id.fenrorel.app

class OvertimeSubmitKey {
    private var body: String? = null
    private var key: String? = null

    fun forBody(json: String): String {
        if (json != body || key == null) {
            body = json
            key = OvertimeKeys.request()
        }
        return key!!
    }
}
