package id.fenrorel.app

import java.util.UUID
import org.json.JSONObject

/** Setoran tunai kolektor: pinjaman anggota dari daftar tugas, label baris antrean, dan baris baru. */
internal object KspSetoran {
    /** Loan tasks of this member, one per loan_id, in task order. */
    fun pinjaman(tasks: List<JSONObject>, memberId: Long): List<JSONObject> =
        tasks.filter { it.optLong("member_id") == memberId && it.optLong("loan_id") > 0 }.distinctBy { it.optLong("loan_id") }

    fun jenisLabel(row: JSONObject): String =
        KspJenisSetoran.entries.firstOrNull { it.operation == row.optString("operation") && (it.kind == null || it.kind == row.optString("kind")) }
            ?.label ?: row.optString("operation", "Setoran")

    /** The task a deposit goes to: an instalment to the chosen loan's task, or the member's only loan; savings to [task]. */
    fun tugas(jenis: KspJenisSetoran, task: JSONObject, pinjaman: List<JSONObject>, index: Int): JSONObject =
        if (jenis != KspJenisSetoran.ANGSURAN) task
        else pinjaman.getOrNull(index) ?: pinjaman.singleOrNull() ?: throw IllegalArgumentException("Pilih pinjaman angsuran.")

    /**
     * A deposit row of [sumber]; a note or photo rides along as a pending attachment with its own
     * key, sent only after the server has accepted the deposit (KspLampiran).
     */
    fun baris(sumber: JSONObject, jenis: KspJenisSetoran, amount: Long, catatan: String, foto: String?): JSONObject =
        KspContract.deposit(sumber, jenis.operation, amount, jenis.kind ?: "sukarela").apply {
            if (catatan.isNotBlank() || foto != null) {
                put("local_lampiran", "pending").put("local_lampiran_key", UUID.randomUUID().toString())
                if (catatan.isNotBlank()) put("local_note", catatan.trim())
                if (foto != null) put("local_foto", foto)
            }
        }
}
