/*
 * Wraps each KspScreens callback in a plain Kotlin function type by building one instance of a
 * dedicated class. The screen comes first, followed by the container, ids, payloads or reply the
 * callback needs. Callers receive a () -> Unit, a (JSONObject) -> Unit, an (ApiReply) -> Unit, a
 * (List<JSONObject>) -> List<JSONObject> or an (ApiReply, ByteArray?) -> Unit.
 */
package id.fenrorel.app

import android.widget.LinearLayout
import org.json.JSONObject

/** The callbacks KspScreens hands to its requests, each built from its own class. */
internal object KspActions {
    fun homeNotifikasi(s: KspScreens): () -> Unit = KspScreensHomeNotifikasi(s)
    fun homeAnggota(s: KspScreens, b: LinearLayout): () -> Unit = KspScreensHomeLegacy(s, b)
    fun legacyMe(s: KspScreens, b: LinearLayout): (JSONObject) -> Unit = KspScreensLegacyHomeMember(s, b)
    fun cardDone(s: KspScreens, b: LinearLayout): (JSONObject) -> Unit = KspScreensCardShow(s, b)
    fun productsDone(s: KspScreens, b: LinearLayout): (JSONObject) -> Unit = ProductListCallback(s, b)
    fun applicationResult(s: KspScreens, p: JSONObject, result: LinearLayout): () -> Unit = KspScreensApplicationSimulate(s, p, result)
    fun loanDetail(s: KspScreens, id: Long, b: LinearLayout): (JSONObject) -> Unit = LoanItemHandler(s, id, b)
    /**
     * setelah may be null, and it is passed on as given.
     */
    fun confirmSubmit(s: KspScreens, path: String, payload: JSONObject, setelah: ((JSONObject, LinearLayout) -> Unit)?): () -> Unit =
        KspScreensConfirmRequest(s, path, payload, setelah)
    fun transactionCheck(s: KspScreens, id: Long, intentKey: String?, item: JSONObject): () -> Unit = TransactionStatusAction(s, id, intentKey, item)
    fun loadTasksRetry(s: KspScreens, done: (List<JSONObject>, Int) -> Unit): (JSONObject) -> Unit = KspScreensLoadTasksDone(s, done)
    fun collectorAntrean(s: KspScreens): () -> Unit = KspScreensCollectorRenderQueue(s)
    /**
     * These three list transforms are built for one attachment id. Two take the ApiReply and one
     * takes the response JSONObject.
     */
    fun kirimLampiranPermanen(id: String, reply: ApiReply): (List<JSONObject>) -> List<JSONObject> = KspScreensKirimLampiranDitolak(id, reply)
    fun kirimLampiranGagal(id: String, reply: ApiReply): (List<JSONObject>) -> List<JSONObject> = KspScreensKirimLampiranGagal(id, reply)
    fun kirimLampiranOk(id: String, j: JSONObject): (List<JSONObject>) -> List<JSONObject> = KspScreensKirimLampiranTerkirim(id, j)
    fun pinDone(s: KspScreens, b: LinearLayout, flash: String?): (JSONObject) -> Unit = PinStatusCallback(s, b, flash)
    /**
     * The sync and send pairs split the outcome: the failure side gets the ApiReply, and the
     * success side gets the parsed JSONObject.
     */
    fun syncFail(s: KspScreens, unsure: List<JSONObject>): (ApiReply) -> Unit = SyncUnsureCallback(s, unsure)
    fun syncDone(s: KspScreens): (JSONObject) -> Unit = SyncResolveCallback(s)
    /**
     * Both send callbacks receive the same ids set, and the success side also gets the eligible
     * list.
     */
    fun sendFail(s: KspScreens, ids: Set<String>): (ApiReply) -> Unit = SendReplyCallback(s, ids)
    fun sendDone(s: KspScreens, eligible: List<JSONObject>, ids: Set<String>): (JSONObject) -> Unit = SendAckCallback(s, eligible, ids)
    /**
     * The PDF callback receives the reply together with a byte array that may be null.
     */
    fun pdfCetakCall(s: KspScreens, muat: KspFx.Muat, id: Long, judul: String, permission: String): (ApiReply, ByteArray?) -> Unit =
        PdfReceiptCallback(s, muat, id, judul, permission)
}
