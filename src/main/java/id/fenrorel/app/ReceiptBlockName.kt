/*
 * Maps a JSON block to the label of its name field.
 */
package id.fenrorel.app

import org.json.JSONObject

internal object ReceiptBlockName : (JSONObject) -> CharSequence {
    override fun invoke(block: JSONObject): CharSequence = block.label("name")
}
