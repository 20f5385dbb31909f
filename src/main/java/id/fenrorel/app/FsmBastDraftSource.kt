/*
 * Builds a fresh FsmBastDraft from the handover form each time it is invoked. It reads the text
 * fields, the shared rating holder and the test checkbox at call time, so the draft always
 * reflects the current form state.
 */
package id.fenrorel.app

import android.widget.CheckBox
import android.widget.EditText
import kotlin.jvm.internal.Ref

/** Ambil draf BAST dari formulir serah-terima. */
internal class FsmBastDraftSource(
    private val snOld: EditText, private val snNew: EditText, private val signer: EditText, private val role: EditText,
    private val act: EditText, private val nilai: Ref.IntRef,
    private val komentar: EditText, private val uji: CheckBox,
) : () -> FsmBastDraft {
    /**
     * Every text is trimmed, and a rating outside 1..5 (for example 0 or 6) becomes null.
     */
    override fun invoke(): FsmBastDraft =
        FsmBastDraft(
            snOld.text.toString().trim(),
            snNew.text.toString().trim(),
            signer.text.toString().trim(),
            role.text.toString().trim(),
            act.text.toString().trim(),
            nilai.element.takeIf { it in 1..5 },
            komentar.text.toString().trim(),
            uji.isChecked,
        )
}
