/*
 * Reads every collateral card into KspAgunan.Baris rows in card order, mapping the chosen jenis
 * index onto the JENIS key list and checking each row with KspAgunan.periksa.
 */
package id.fenrorel.app

import kotlin.collections.getOrNull

internal class KspScreensAgunanFormBaca(
    val baris: List<KspScreensAgunanFormIsian>,
    val screens: KspScreens
) : () -> List<KspAgunan.Baris> {
    override fun invoke(): List<KspAgunan.Baris> = baris.mapIndexed { i, x ->
        val jenisKey = KspAgunan.JENIS.keys.toList().getOrNull(x.jenis.index) ?: throw IllegalArgumentException("Agunan ${i + 1}: pilih jenis agunan.")
        val nx = x.nilai.text.toString()
        // A blank amount becomes null rather than zero.
        val nilai = if (nx.isBlank()) null else KspNominal.parse(nx)
        KspAgunan.Baris(jenisKey, x.desk.text.toString(), nilai, x.nomor.text.toString(), x.foto, x.kunci).also {
            try {
                KspAgunan.periksa(it)
            } catch (e: Throwable) {
                // Any failure from periksa is rethrown with its 1-based card number, so the second
                // card gives "Agunan 2: …".
                throw IllegalArgumentException("Agunan ${i + 1}: ${e.message}")
            }
        }
    }
}
