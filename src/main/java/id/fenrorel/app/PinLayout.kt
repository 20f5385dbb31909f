package id.fenrorel.app

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** Redraws the shopping-PIN pad: the active field's title, each box's dots and its spoken text. */
internal object PinLayout {
    fun refresh(labels: List<String>, heads: List<TextView>, active: Ref.IntRef, boxes: List<TextView>, inputs: List<KspPinInput>) {
        labels.indices.forEach { i ->
            heads[i].text = if (i == active.element) "${labels[i]} · sedang diisi" else labels[i]
            boxes[i].text = inputs[i].masked()
            // For example, 3 digits in "PIN baru" reads "PIN baru, 3 dari 6 angka".
            boxes[i].contentDescription = "${labels[i]}, ${inputs[i].length} dari ${KspPin.LENGTH} angka"
        }
    }
}
