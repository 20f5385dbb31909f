package id.fenrorel.app

/** Label jenis bukti dari sebuah syarat. */
internal object FsmHintLabel : (FsmBuktiSyarat) -> CharSequence {
    /**
     * Only the requirement's jenis is used; its other fields do not affect the label.
     */
    override fun invoke(syarat: FsmBuktiSyarat): CharSequence = FsmBukti.label(syarat.jenis)
}
