/*
 * Renders a member's PIN status from the reply's "item" object and then either stops at a reload
 * button when the status is locked, or builds an on-screen keypad for a new PIN, preceded by an
 * old PIN when the status needs one. The input list, the active-field index, the field titles and
 * the preview buttons are created here and handed to every box, key and submit action, so they all
 * read and edit the same state. The local refresh function redraws titles and previews from that
 * shared state.
 */
package id.fenrorel.app

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Balasan status PIN milik anggota. Menampilkan status, lalu formulir PIN
 * baru atau ganti PIN, atau hanya tombol muat ulang bila PIN terkunci.
 */
internal class PinStatusCallback(
    private val screens: KspScreens,
    private val layout: LinearLayout,
    private val flash: String?
) : (JSONObject) -> Unit {
    override fun invoke(j: JSONObject) {
        val st = KspPinStatus.parse(j.getJSONObject("item"), screens.context!!.member)
        // The time is read once and passed to label, explanation and locked, so all three judge
        // the same moment.
        val now = screens.pinNow()
        screens.cardText(layout, "Status PIN", st.label(now!!))
        screens.note(layout, st.explanation(now))
        flash?.let(screens::ok)
        // The locked path returns before any input is created, so screens.pinInputs is left as it
        // was.
        if (st.locked(now)) {
            screens.ui.add(
                layout, screens.ui.button(
                    "Muat ulang status PIN", primary = false, onTap = PinRetryAction(screens)
                ), marginTop = 16
            )
            return
        }
        // Three fields when needsOld is true, otherwise two; fields, inputs, titles and preview
        // all use the same indices.
        val fields = if (st.needsOld) listOf("PIN lama", "PIN baru", "Ulangi PIN baru")
        else listOf("PIN baru", "Ulangi PIN baru")
        // One KspPinInput per field, also stored on screens.pinInputs.
        val inputs = fields.map { KspPinInput() }.also { screens.pinInputs = it }
        // Indeks kolom PIN yang sedang diisi, dibagi dengan semua aksi tombol.
        val active = Ref.IntRef()
        val titles = mutableListOf<TextView>()
        val preview = mutableListOf<TextView>()
        fields.forEachIndexed { i, field ->
            titles += screens.ui.text(
                field, size = 12f, color = screens.ui.muted, bold = true
            ).also { screens.ui.add(layout, it, marginTop = 16) }
            // Each field shows its masked value on a button whose PinBoxClick receives the field's
            // index i.
            val button = screens.ui.button(
                label = inputs[i].masked(),
                primary = false,
                onTap = PinBoxClick(active, i, fields, titles, preview, inputs)
            )
            button.letterSpacing = 0.30f
            screens.ui.add(layout, button, marginTop = 7)
            preview += button
        }
        // Marks the active field's title with "· sedang diisi" and rewrites each masked preview
        // and its spoken description, such as "PIN baru, 3 dari ... angka".
        fun refresh() {
            fields.indices.forEach { i ->
                titles[i].text = if (i == active.element) "${fields[i]} · sedang diisi" else fields[i]
                preview[i].text = inputs[i].masked()
                preview[i].contentDescription = "${fields[i]}, ${inputs[i].length} dari ${KspPin.LENGTH} angka"
            }
        }
        // Every keypad button wraps its key-specific action in PinKeyAction together with the
        // shared inputs, active index, titles and previews.
        fun key(label: String, action: () -> Unit): TextView = screens.ui.button(
            label, primary = false, onTap = PinKeyAction(inputs, screens, action, fields, titles, active, preview)
        )
        val pad = screens.ui.col()
        screens.ui.add(layout, pad, marginTop = 16)
        // Four rows of three keys: digits 1 to 9, then delete, 0 and clear.
        for (keys in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Hapus", "0", "Bersihkan"))) {
            val line = screens.ui.row()
            keys.forEach { k ->
                val button = key(k, PinKeyPress(k, inputs, active))
                when (k) {
                    "Hapus" -> button.contentDescription = "Hapus satu angka"
                    "Bersihkan" -> button.contentDescription = "Kosongkan kolom PIN yang sedang diisi"
                }
                // A zero width with weight 1 splits each row into equal thirds.
                line.addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = screens.ui.dp(4); marginEnd = screens.ui.dp(4) })
            }
            screens.ui.add(pad, line, marginTop = 8)
        }
        // Called once after all views exist, so the first titles and previews match the initial
        // inputs and active index.
        refresh()
        screens.note(
            layout,
            "Ketik sendiri. Jangan beri tahu PIN ke kasir atau siapa pun. " +
                "Hindari angka sama atau berurutan (contoh 111111, 123456). PIN tidak disimpan di HP."
        )
        // The submit label and PinSubmitAction both follow needsOld.
        screens.ui.add(
            layout, screens.ui.button(
                if (st.needsOld) "Ubah PIN" else "Buat PIN",
                onTap = PinSubmitAction(screens, inputs, st, active, fields, titles, preview)
            ), marginTop = 20
        )
        screens.ui.add(
            layout, screens.ui.button("Muat ulang status PIN", primary = false, onTap = PinRetryAction(screens)), marginTop = 12
        )
    }
}
