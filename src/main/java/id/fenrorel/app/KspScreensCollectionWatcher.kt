/*
 * A TextWatcher that rebuilds the loan selector on each edit. It calls collectionAturPinjaman with
 * the container, the selection reference, the deposit type, the loans and the task.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class KspScreensCollectionWatcher(private val pilihWadah: LinearLayout, private val pilihPinjaman: Ref.ObjectRef<NativeForm.Selection?>, private val jenis: NativeForm.Selection, private val pinjaman: List<JSONObject>, private val screens: KspScreens, private val task: JSONObject) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    /**
     * Only this callback acts, so each text change leads to exactly one rebuild, made after the
     * text is updated.
     */
    override fun afterTextChanged(s: Editable?) {
        collectionAturPinjaman(pilihWadah, pilihPinjaman, jenis, pinjaman, screens, task)
    }
}
