/*
 * Immutable loan record; angsuranBerikut and jatuhTempo may be null.
 */
package id.fenrorel.app

data class KspPinjamanAktif(
    val id: Long,
    val pokok: Long,
    val sisaPokok: Long,
    val angsuranBerikut: Long?,
    val jatuhTempo: String?,
)
