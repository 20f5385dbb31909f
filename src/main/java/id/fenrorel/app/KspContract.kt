/*
 * Holds the client-side rules for the cooperative API: which relative paths may be read or
 * written, strict integer and rupiah parsing, builders for loan, repayment and collector deposit
 * payloads, and user-facing labels for payment status and errors. Each builder checks its inputs
 * with require, so bad input throws before any JSON is built. deposit uses one random UUID as both
 * client_id and idempotency_key.
 */
package id.fenrorel.app

import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

object KspContract {
  const val PREFIX="/api/v1/ksp"; const val PENDING="BELUM TERSINKRON — bukan bukti pembayaran server"
  val reads=setOf("/context","/me","/members/card","/products","/collector/tasks","/loans/detail","/payments/status","/receipts/pdf","/pin","/anggota/ringkas","/anggota/mutasi","/anggota/pengajuan","/kyc","/akad","/va","/gateway/info","/kolektor/paket","/survei","/survei/antrean","/survei/saran","/asisten/saran","/cari/anggota","/anggota/pinjaman/angsuran","/anggota/waktu","/kolektor/waktu","/anggota/notifikasi","/anggota/tier","/anggota/amortisasi","/anggota/keputusan","/anggota/keputusan/pdf","/loans/keputusan/pdf")
  val writes=setOf("/loans/simulate","/loans/apply","/loans/repay","/sync","/pin/set","/kunjungan/checkin","/survei/simpan","/survei/foto","/survei/ai","/dokumen/baca","/asisten/niat","/kyc/ktp","/kyc/selfie","/kyc/kirim","/akad/otp","/akad/tandatangan","/va/buat","/kolektor/cek","/kolektor/lampiran","/loans/collaterals")
  /**
   * The query is stripped before the allow-list check, but '#' and '..' are rejected anywhere;
   * "/pin?x=1" passes as a read, yet fails as a mutation because "/pin" is only in reads.
   */
  fun path(path:String, mutation:Boolean)=path.substringBefore('?').let{ it in if(mutation)writes else reads } && !path.contains('#') && !path.contains("..")
  /**
   * Only JSON Int or Long passes; a Double such as 3.0 or a numeric string fails, and a missing
   * key makes get throw JSONException.
   */
  fun integer(j:JSONObject,key:String,min:Long=0):Long{ val raw=j.get(key); require(raw is Int || raw is Long){ "Angka $key harus integer." }; val value=(raw as Number).toLong(); require(value >= min){ "Angka $key di luar batas." }; return value }
  /**
   * After trimming, 1 to 18 digits with no leading zero: " 50000 " gives 50000, while "0",
   * "050000" or "5.000" are rejected, and 18 digits always fit in a Long.
   */
  fun amount(text:String)=text.trim().also{require(it.matches(Regex("[1-9][0-9]{0,17}"))){"Masukkan rupiah bulat positif, tanpa titik atau koma."}}.toLong()
  @Throws(JSONException::class)
  fun apply(member:Long,product:Long,principal:Long,tenor:Long,purpose:String):JSONObject{ require(member>0 && product>0 && principal>0 && tenor in 1..600 && purpose.trim().length in 1..2000){"Lengkapi produk, nominal, tenor dan tujuan."}; return JSONObject().put("member_id",member).put("product_id",product).put("principal",principal).put("tenor_months",tenor).put("purpose",purpose.trim()) }
  @Throws(JSONException::class)
  fun repay(loan:Long,amount:Long,method:String):JSONObject{ require(loan>0 && amount>0 && method in setOf("saldo","cash","qris")); return JSONObject().put("loan_id",loan).put("amount",amount).put("method",method) }
  @Throws(JSONException::class)
  fun deposit(task:JSONObject,operation:String,amount:Long,kind:String="sukarela",now:String=KspTime.now(),createdMs:Long=System.currentTimeMillis()):JSONObject{
    require(operation in setOf("savings.deposit","loan.repay")&&amount>0&&kind in setOf("pokok","wajib","sukarela"))
    // Parsing first makes a malformed time throw DateTimeParseException; valid times must also
    // match KspTime.WIRE.
    OffsetDateTime.parse(now); require(KspTime.WIRE.matches(now)){"Waktu kejadian harus berzona, tanpa pecahan detik."}
    val key=UUID.randomUUID().toString()
    // Repayments take loan_id from the task and deposits take kind instead; method is always cash
    // and one timestamp fills both occurred_at and device_time.
    return JSONObject().put("client_id",key).put("idempotency_key",key).put("assignment_id",integer(task,"id",1)).put("operation",operation).put("member_id",integer(task,"member_id",1)).put("amount",amount).put("method","cash").put("occurred_at",now).put("device_time",now).put("local_created_ms",createdMs).apply{ if(operation=="loan.repay") put("loan_id",integer(task,"loan_id",1)) else put("kind",kind) }
  }
  /**
   * Uses the nested payment object when present, else the item itself; any status other than paid
   * or settled, empty included, gets the not-yet-paid label.
   */
  fun paymentLabel(item:JSONObject):String{ val p=item.optJSONObject("payment")?:item; val sandbox=if(p.opt("sandbox")==true)"SANDBOX · " else ""; return sandbox+when(p.optString("status")){"paid"->"Dikonfirmasi server: paid";"settled"->"Pembayaran settled; muat ulang pinjaman untuk konfirmasi penerapan";else->"Belum lunas · status server: ${p.label("status", fallback = "belum diketahui")}"} }
  /**
   * Error codes outside 1–80 letters, digits, underscore or hyphen become KSP_ERROR; status 0 is
   * treated as an uncertain outcome and advises retrying with the same key.
   */
  fun safeError(r:ApiReply)="HTTP ${r.status} · ${r.errorCode.takeIf{it.matches(Regex("[A-Za-z0-9_-]{1,80}"))} ?: "KSP_ERROR"}\n"+when(r.status){ 0->"Status belum pasti. Ulangi dengan kunci yang sama."; 401->"Sesi perlu diverifikasi. Masuk atau muat ulang layanan."; 403->"Izin koperasi berubah. Muat ulang layanan."; 409->"Kunci atau payload berbenturan. Jangan membuat kunci transaksi baru."; 422->"Isian ditolak. Periksa nominal, produk, tenor dan penugasan."; else->"Permintaan belum dikonfirmasi layanan." }
}
