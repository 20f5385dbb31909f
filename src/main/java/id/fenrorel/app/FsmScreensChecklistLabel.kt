/*
 * Builds a required evidence item's label from its type label and the matching checklist step
 * label.
 */
package id.fenrorel.app

/** "jenis (langkah)" label for a required evidence item. */
internal class FsmScreensChecklistLabel(
    private val detail: FsmDetail
) : (FsmBuktiSyarat) -> CharSequence {
    override fun invoke(s: FsmBuktiSyarat): CharSequence {
        val best = FsmBukti.label(s.jenis)
        val langkah = detail.kerja?.checklist?.firstOrNull { it.key == s.langkahKey }?.label
            ?: s.langkahKey
        return "$best ($langkah)"
    }
}
