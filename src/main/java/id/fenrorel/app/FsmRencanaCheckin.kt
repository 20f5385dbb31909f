package id.fenrorel.app

/**
 * Rencana check-in: lokasi dan mode wajah.
 */
data class FsmRencanaCheckin(
    val lokasi: String,
    val wajah: String,
) {
    // swafoto dipakai kecuali wajah bernilai "tidak"
    val pakaiSwafoto: Boolean get() = wajah != "tidak"
}
