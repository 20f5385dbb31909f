package id.fenrorel.app

/** Mengirim lampiran yang masih menunggu di antrean. */
internal class QueueAttachAction(private val screens: KspScreens) : () -> Unit {
    /**
     * Each call starts one send of pending attachments.
     */
    override fun invoke() = screens.kirimLampiran()
}
