/*
 * Builds a scrollable bottom sheet that shows where the user may clock in or out, based on the
 * policy rules for the given action. When the rule mode is "office" or "field", each allowed place
 * gets a card whose button opens that place on a map through the activity. Before opening, the
 * button calls current() at tap time. If the rules are stale, it closes the sheet and shows a
 * reload message instead. Every way the sheet closes goes through its dismiss listener, so the
 * dismissed callback runs once per close.
 */
package id.fenrorel.app

import android.graphics.Color
import android.widget.ScrollView
import com.google.android.material.bottomsheet.BottomSheetDialog

object AttendanceDestinationSheet {
    fun show(a: MainActivity, ui: NativeUi, policy: AttendancePolicy, action: String, current: () -> Boolean, dismissed: () -> Unit) {
        val rules = policy.forAction(action)
        val dialog = BottomSheetDialog(a)
        val root = ui.col().apply { setPadding(ui.dp(22), ui.dp(22), ui.dp(22), ui.dp(28)); background = ui.gradient(0xFF0B2E45.toInt(), 0xFF041322.toInt(), 26) }
        // Only "in" and "check-in" get the first title; every other action string, including
        // unrecognised ones, gets the second title.
        ui.add(root, ui.text(if (action in setOf("in", "check-in")) "Lokasi absen masuk" else "Lokasi absen pulang", 23f, Color.WHITE, true))
        ui.add(root, ui.text(a.companyName(), 13f, 0xFFCAE7ED.toInt()), top = 8)
        policy.dutyLabel?.let { ui.add(root, ui.text(it, 13f, ui.gold, true), top = 8) }
        // Any mode other than "office" or "field" lists no places and shows only the note that GPS
        // accuracy is still checked.
        val mapped = rules.mode in setOf("office", "field")
        ui.add(root, ui.text(if (mapped) "Datangi salah satu titik berikut, sesuai penetapan admin." else "Aturan admin tidak mewajibkan titik absen tertentu. Akurasi GPS tetap diperiksa.", 13f, 0xFFCAE7ED.toInt()), top = 14)
        if (mapped) rules.places.forEach { place ->
            val card = ui.col().apply { setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16)); background = ui.shape(0xFF15394C.toInt(), 20, 0x5544CFCD) }
            ui.add(card, ui.text(place.name, 19f, Color.WHITE, true))
            place.address?.let { ui.add(card, ui.text(it, 14f, 0xFFCAE7ED.toInt()), top = 10) }
            // toInt truncates toward zero, so a radius of 99.9 is shown as "99 m".
            ui.add(card, ui.text("Radius absen ${place.radius.toInt()} m", 13f, ui.gold), top = 9)
            ui.add(card, ui.text("Titik: ${place.lat}, ${place.lng}", 12f, 0xFFCAE7ED.toInt()), top = 8)
            ui.add(card, ui.button("Buka peta • ${place.name}") {
                // The check runs when the button is tapped, not when the sheet is built. A sheet
                // left open while the rules change therefore cannot open an outdated place. The
                // dialog is closed before the message so the two do not stack.
                if (!current()) { dialog.dismiss(); ui.message("Aturan perlu diperbarui", "Muat ulang lokasi & aturan sebelum membuka tujuan absen."); return@button }
                dialog.dismiss(); a.openLocation(place)
            }, top = 16)
            ui.add(root, card, top = 16)
        }
        if (mapped) ui.add(root, ui.text("Peta menampilkan titik tujuan. Gunakan menu rute di aplikasi peta untuk petunjuk arah. Jarak pada kamera adalah jarak garis lurus, bukan panjang perjalanan.", 12f, 0xFFCAE7ED.toInt()), top = 16)
        ui.add(root, ui.button("Kembali ke kamera", false) { dialog.dismiss() }.apply { setTextColor(Color.WHITE); background = ui.shape(0xFF17384A.toInt(), 16) }, top = 20)
        dialog.setContentView(ScrollView(a).apply { addView(root) })
        // This also fires when a card button dismisses the sheet before openLocation, so callers
        // get dismissed() on every path.
        dialog.setOnDismissListener { dismissed() }
        a.showAppDialog(dialog); Motion.enter(root)
    }
}
