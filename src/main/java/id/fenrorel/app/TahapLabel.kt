/*
 * Marks a tahap with ✓ or ○, then its LABEL text, falling back to kode.
 */
package id.fenrorel.app

internal object TahapLabel : (KspTahap) -> CharSequence {
    override fun invoke(t: KspTahap): CharSequence =
        (if (t.ok) "✓ " else "○ ") + (KspPengajuan.LABEL[t.kode] ?: t.kode)
}
