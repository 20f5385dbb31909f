/*
 * Holds old and new SN values with signer details and an optional score.
 */
package id.fenrorel.app

data class FsmBast(
    val snOld: String,
    val snNew: String,
    val signerName: String,
    val signId: Long,
    val signType: String = "",
    val csatScore: Int? = null,
    val reference: String = ""
) {
    /**
     * Signature type, score and reference play no part in this check.
     */
    val complete get() = snOld.isNotBlank() && snNew.isNotBlank() && signerName.isNotBlank()
}
