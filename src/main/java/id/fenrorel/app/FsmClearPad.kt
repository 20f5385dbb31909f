package id.fenrorel.app

/** Bersihkan area tanda tangan. */
internal class FsmClearPad(private val pad: FsmSignatureView) : () -> Unit {
    override fun invoke() {
        // clear also zeroes the ink length and fires the pad's onChange.
        pad.clear()
    }
}
