package id.fenrorel.app

/**
 * Gagal kirim: antrean ditampilkan ulang dan galat dari server ditampilkan.
 */
internal class SendReplyCallback(
    private val screens: KspScreens,
    private val ids: Set<String>
) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) {
        // 4xx berarti server menolak kiriman ini; catatannya dikembalikan
        // ke keadaan sebelum dikirim. Kegagalan lain dibiarkan apa adanya.
        if (r.status in 400..499) {
            // A failing revert is swallowed so the queue redraw and error message still run.
            runCatching {
                screens.store.revert(ids)
            }
        }
        screens.queue()
        screens.error(KspContract.safeError(r))
    }
}
