/*
 * Requests a mutasi page of 20 starting from the cursor in next. MutasiPageHandler shares the same
 * rows, next and more refs, so each later call continues from where the last page ended.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Ambil halaman berikut dengan cursor.
internal class MutasiLoadAction(
    private val anggota: KspAnggota, private val next: Ref.ObjectRef<String?>,
    private val rows: Ref.ObjectRef<List<KspMutasiItem>>,
    private val list: LinearLayout, private val more: Ref.ObjectRef<TextView?>
) : () -> Unit {
    override fun invoke() = anggota.s.request(
        KspMutasiPage.path(20, next.element), null, MutasiMissHandler(anggota), MutasiPageHandler(rows, anggota, list, next, more)
    )
}
