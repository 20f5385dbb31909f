/*
 * Maps each user-facing deposit type to its server operation and optional savings kind.
 */
package id.fenrorel.app

/** Jenis setoran KSP — penamaan pengguna ↔ operasi server. */
enum class KspJenisSetoran(val label: String, val operation: String, val kind: String?) {
    WAJIB("Simpanan wajib", "savings.deposit", "wajib"),
    SUKARELA("Simpanan sukarela", "savings.deposit", "sukarela"),
    ANGSURAN("Angsuran pinjaman", "loan.repay", null);
    /**
     * LABELS follows declaration order, so a label's index matches entries at that index.
     */
    companion object { val LABELS: List<String> = entries.map { it.label } }
}
