// Stand-in for the backend's cooperative (KSP) service under /api/v1/ksp: members with their balances, card, tier,
// KYC and shopping PIN; products and simulations; loans with their schedules, repayments, decisions and akad (OTP and
// signature); mutations; sandbox virtual accounts; notices; the assistant. The collector's side: the task package, cash
// deposits synced from the phone's queue (each held once by its key) with their receipts, visit check-ins, loan surveys
// with photos and scoring, document reading and member search. Data comes from seed.json's "ksp"; dates count from
// today in the company's zone. [KspStandIn.cut] makes the KSP routes drop the connection, as a lost network would.
package id.fenrorel.stubs

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.WeakHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/** What the KSP stand-in holds. Tests read the OTP it texts to the member and play the bank paying into a VA. */
class KspStandIn(private val server: StandInServer) {
    private val k = server.seed.getJSONObject("ksp")
    val members = k.getJSONArray("members").map { it }
    val products = k.getJSONArray("products").map { it }
    val loans = k.getJSONArray("loans").map { l ->
        val day = { key: String -> "${today(l.getLong("member_id")).plusDays(l.getLong(key))}" }
        l.put("dibuat", day("created_days")).apply { if (has("start_days")) put("start", day("start_days")) }
    }.toMutableList()
    val mutations = k.getJSONArray("mutations").map { m -> m.put("waktu", "${now(m.getLong("member_id")).plusDays(m.getLong("days"))}") }.toMutableList()
    val notices = k.getJSONArray("notices").map { n -> n.put("waktu_utc", "${Instant.now().plus(n.getLong("days"), ChronoUnit.DAYS)}") }.toMutableList()
    val vas = mutableListOf<JSONObject>()
    /** The collector's tasks (what each has had paid), the deposits and visits received, and the surveys by loan. */
    val tasks = k.getJSONObject("collector").getJSONArray("tasks").map { it }
    val payments = mutableListOf<JSONObject>()
    val visits = mutableListOf<JSONObject>()
    val surveys = mutableMapOf<Long, JSONObject>()
    @Volatile var cut = false
    /** The OTP last texted to the member's phone, per loan. */
    val otp = mutableMapOf<Long, String>()
    /** Replies to keyed writes, so a repeated key gets the first answer and changes nothing. */
    val replies = mutableMapOf<String, String>()
    private var serial = 100L
    fun next() = ++serial

    fun member(id: Long) = members.first { it.getLong("id") == id }
    fun zone(member: Long): ZoneId = ZoneId.of(server.data.company(member(member).getLong("company")).timezone)
    fun today(member: Long): LocalDate = LocalDate.now(zone(member))
    fun now(member: Long) = Instant.now().atZone(zone(member)).toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS)
    fun product(id: Long) = products.first { it.getLong("id") == id }
    fun loansOf(member: Long) = loans.filter { it.getLong("member_id") == member }

    class Row(val n: Int, val due: LocalDate, val pokok: Long, val bunga: Long) { val total get() = pokok + bunga }

    /** Flat instalments: equal principal (the last takes the rest) and the yearly rate spread over the months. */
    fun rows(principal: Long, tenor: Int, rateBps: Long, start: LocalDate) = (1..tenor).map { n ->
        Row(n, start.plusMonths(n.toLong()), principal / tenor + if (n == tenor) principal % tenor else 0, principal * rateBps / 10000 / 12)
    }

    fun rows(l: JSONObject) = rows(l.getLong("principal"), l.getInt("tenor"), product(l.getLong("product_id")).getLong("annual_rate_bps"),
        l.optString("start").ifEmpty { null }?.let(LocalDate::parse) ?: today(l.getLong("member_id")))

    /** Each row's status from what was paid, interest first: lunas, sebagian, telat or belum. */
    fun status(l: JSONObject, r: Row): String {
        val before = rows(l).filter { it.n < r.n }.sumOf { it.total }; val paid = l.optLong("paid")
        return when {
            paid >= before + r.total -> "lunas"
            paid > before -> "sebagian"
            r.due.isBefore(today(l.getLong("member_id"))) -> "telat"
            else -> "belum"
        }
    }

    fun outstanding(l: JSONObject): Long {
        var left = l.optLong("paid")
        return l.getLong("principal") - rows(l).sumOf { r -> minOf(left, r.total).also { left -= it }.let { maxOf(0L, it - r.bunga) } }
    }

    fun mutation(member: Long, jenis: String, akun: String, jumlah: Long, keterangan: String) {
        mutations += JSONObject().put("member_id", member).put("jenis", jenis).put("akun", akun).put("jumlah", jumlah)
            .put("keterangan", keterangan).put("waktu", "${now(member)}")
    }

    /** Money reaches a loan: its paid total grows, a notice tells the member, and the loan closes when nothing is left. */
    fun pay(l: JSONObject, amount: Long, via: String): JSONObject {
        val member = l.getLong("member_id")
        l.put("paid", l.optLong("paid") + amount)
        if (outstanding(l) <= 0) l.put("status", "lunas")
        val payment = JSONObject().put("id", next()).put("occurred_at", "${now(member)}").put("status", "paid").put("amount", amount)
            .put("receipt_id", next()).put("via", via)
        l.put("payments", (l.optJSONArray("payments") ?: JSONArray()).put(payment))
        notices += JSONObject().put("member_id", member).put("kind", "ksp.angsuran").put("judul", "Angsuran diterima")
            .put("isi", "Rp$amount untuk pinjaman #${l.getLong("id")}").put("loan_id", l.getLong("id")).put("waktu_utc", "${Instant.now()}")
        return payment
    }

    /** The bank pays [amount] into VA [nomor]: an instalment VA pays its loan, a savings VA the voluntary savings. */
    @Synchronized
    fun vaMasuk(nomor: String, amount: Long) {
        val va = vas.first { it.getString("nomor") == nomor }.put("status", "dibayar")
        val member = va.getLong("member_id")
        val into = if (va.getString("tujuan") == "angsuran") "pinjaman #${va.getLong("loan_id")}" else "simpanan sukarela"
        mutation(member, "va_masuk", "VA ${va.getString("bank")} ${va.getString("nomor")}", amount, "Transfer masuk ke $into")
        if (va.getString("tujuan") == "angsuran") pay(loans.first { it.getLong("id") == va.getLong("loan_id") }, amount, "va")
        else member(member).getJSONObject("saldo").let { it.put("sukarela", it.getLong("sukarela") + amount) }
    }
}

private val held = WeakHashMap<StandInServer, KspStandIn>()

val StandInServer.ksp: KspStandIn get() = synchronized(held) { held.getOrPut(this) { KspStandIn(this) } }

fun StandInServer.kspRoutes(): List<StandInServer.Route> {
    val k = seed.getJSONObject("ksp")
    val random = SecureRandom()
    fun item(o: Any) = ok().put("item", o).reply()
    fun refused(code: String, text: String) = fail(422, code, text)
    fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The member behind the session, in the session's company; every KSP call needs one. */
    fun route(method: String, path: String, handle: (StandInServer.Exchange, JSONObject) -> MockResponse) =
        StandInServer.Route(method, Regex("/api/v1/ksp$path"), true) { x ->
            val s = x.session!!
            val m = ksp.members.firstOrNull { it.getLong("user_id") == s.user.id && it.getLong("company") == s.company.id }
                ?: return@Route fail(403, "KSP_FORBIDDEN", "Akun ini bukan anggota koperasi.")
            if (ksp.cut) return@Route MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            synchronized(ksp) {
                val key = if (method == "POST") x.body.optString("idempotency_key") else ""
                val seen = ksp.replies["${m.getLong("id")} $path $key"]?.takeIf { key.isNotEmpty() }
                seen?.let { JSONObject(it).reply() } ?: handle(x, m).also { r ->
                    if (key.isNotEmpty() && r.status.contains(" 200")) ksp.replies["${m.getLong("id")} $path $key"] = r.getBody()!!.clone().readUtf8()
                }
            }
        }
    fun id(m: JSONObject) = m.getLong("id")
    fun loan(m: JSONObject, id: Long?) = ksp.loansOf(id(m)).firstOrNull { it.getLong("id") == id }
    fun mask(phone: String) = phone.replace(Regex("[0-9](?=[0-9]{3})"), "x")
    fun pdfReply(vararg lines: String) = MockResponse().setHeader("Content-Type", "application/pdf").setBody(Buffer().write(pdf(listOf(lines.toList()))))

    fun loanJson(l: JSONObject): JSONObject {
        val p = ksp.product(l.getLong("product_id"))
        return JSONObject().put("id", l.getLong("id")).put("member_id", l.getLong("member_id")).put("status", l.getString("status"))
            .put("outstanding_principal", ksp.outstanding(l)).put("product", JSONObject().put("name", p.getString("name")))
            .put("tenor_months", l.getInt("tenor")).put("annual_rate_bps", p.getLong("annual_rate_bps"))
            .put("schedule", JSONArray(ksp.rows(l).map { r -> JSONObject().put("due_date", "${r.due}").put("total", r.total).put("status", ksp.status(l, r)) }))
            .put("payments", l.optJSONArray("payments") ?: JSONArray())
    }

    /** The application's steps: KYC verified, akad signed, approved, disbursed. */
    fun steps(m: JSONObject, l: JSONObject): JSONArray {
        val running = l.getString("status") in setOf("active", "lunas")
        return JSONArray(listOf("kyc" to (running || m.optJSONObject("kyc")?.optString("status") == "terverifikasi"),
            "akad" to (running || l.has("signed_at")), "persetujuan" to (running || l.getString("status") == "approved"), "pencairan" to running)
            .map { (kode, done) -> JSONObject().put("kode", kode).put("ok", done) })
    }

    fun kyc(m: JSONObject): JSONObject {
        val held = m.optJSONObject("kyc") ?: JSONObject().put("status", "belum").also { m.put("kyc", it) }
        return JSONObject(held.toString()).put("ktp_ada", held.has("ktp")).put("selfie_ada", held.has("selfie")).apply { remove("ktp"); remove("selfie") }
    }

    /** A photo must be base64 of an image file (JPEG or PNG). */
    fun image(b64: String) = runCatching { Base64.getDecoder().decode(b64) }.getOrNull()
        ?.let { it.size > 8 && (it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() || it[1] == 'P'.code.toByte() && it[2] == 'N'.code.toByte()) } == true

    fun pinJson(m: JSONObject): JSONObject {
        val pin = m.optJSONObject("pin") ?: JSONObject()
        val until = pin.optString("locked_until").ifEmpty { null }?.takeIf { LocalDateTime.parse(it, SQL).isAfter(LocalDateTime.now(ksp.zone(id(m)))) }
        return JSONObject().put("member_id", id(m)).put("status", if (pin.has("pin")) "active" else "not_set")
            .put("locked_until", until ?: JSONObject.NULL).put("set_at", pin.opt("set_at") ?: JSONObject.NULL)
    }

    /** A plain stand-in for the assistant: a few words decide the intent, numbers fill it. */
    fun niat(m: JSONObject, teks: String): JSONObject {
        val t = teks.lowercase()
        val juta = Regex("(\\d+) ?juta").find(t)?.groupValues?.get(1)?.toLong()?.times(1_000_000)
        val bulan = Regex("(\\d+) ?bulan").find(t)?.groupValues?.get(1)?.toLong()
        val niat = when {
            "pinjam" in t -> "pinjam"
            "saldo" in t -> "cek_saldo"
            "bantu" in t -> "bantuan"
            else -> "tidak_tahu"
        }
        val kalimat = when (niat) {
            "pinjam" -> "Buka simulasi pinjaman" + (juta?.let { " Rp$it" } ?: "") + (bulan?.let { " selama $it bulan" } ?: "") + "?"
            "cek_saldo" -> "Buka saldo ${m.getString("name")}?"
            else -> "Maaf, belum paham. Coba \"cek saldo\" atau \"pinjam 2 juta 12 bulan\"."
        }
        return JSONObject().put("niat", niat).put("isian", JSONObject().put("amount", juta).put("tenor", bulan)).put("kalimat", kalimat).put("ai", false)
    }

    fun collects(m: JSONObject) = "ksp.collect" in m.getJSONArray("permissions").toList()
    fun kolektor(method: String, path: String, handle: (StandInServer.Exchange, JSONObject) -> MockResponse) =
        route(method, path) { x, m -> if (collects(m)) handle(x, m) else fail(403, "KSP_FORBIDDEN", "Akun ini bukan kolektor.") }
    fun served(m: JSONObject) = ksp.tasks.filter { it.getLong("collector") == id(m) }.map { it.getLong("member_id") }.toSet()
    fun loanOf(id: Long) = ksp.loans.first { it.getLong("id") == id }
    fun due(l: JSONObject) = ksp.rows(l).sumOf { it.total } - l.optLong("paid")

    /** The package's tasks: what is still due on each, and for a loan its principal left. */
    fun tugas(m: JSONObject) = ksp.tasks.filter { it.getLong("collector") == id(m) }.map { t ->
        val a = ksp.member(t.getLong("member_id"))
        JSONObject().put("task_id", t.getLong("task_id")).put("member_id", id(a)).put("nama", a.getString("name")).put("no_anggota", a.getString("no"))
            .put("tagihan", maxOf(0, t.getLong("tagihan") - t.optLong("dibayar")))
            .apply { if (t.has("loan_id")) put("loan_id", t.getLong("loan_id")).put("sisa_pokok", ksp.outstanding(loanOf(t.getLong("loan_id")))) }
    }

    /** One deposit of the phone's queue: held once by its key (a repeat gets the first receipt), or refused with the reason. */
    fun setor(m: JSONObject, i: JSONObject): JSONObject {
        val key = i.getString("client_id"); val amount = i.getLong("amount"); val result = JSONObject().put("client_id", key)
        fun refuse(code: String, text: String) = result.put("status", "rejected").put("code", code).put("error", text)
        ksp.payments.firstOrNull { it.getString("client_id") == key }?.let { return result.put("status", "duplicate").put("receipt_id", it.getLong("receipt_id")) }
        val t = ksp.tasks.firstOrNull { it.getLong("task_id") == i.getLong("assignment_id") && it.getLong("collector") == id(m) && it.getLong("member_id") == i.getLong("member_id") }
            ?: return refuse("PENUGASAN_TIDAK_AKTIF", "Penugasan tidak aktif.")
        val receipt = if (i.getString("operation") == "savings.deposit") {
            val kind = i.getString("kind"); ksp.member(t.getLong("member_id")).getJSONObject("saldo").let { it.put(kind, it.getLong(kind) + amount) }
            ksp.mutation(t.getLong("member_id"), "setor", "Simpanan $kind", amount, "Setoran tunai lewat kolektor")
            ksp.next()
        } else {
            val l = ksp.loans.firstOrNull { it.getLong("id") == t.optLong("loan_id") && it.getLong("id") == i.optLong("loan_id") } ?: return refuse("PINJAMAN_TIDAK_COCOK", "Pinjaman bukan milik penugasan ini.")
            if (amount > due(l)) return refuse("AMOUNT_TOO_HIGH", "Nominal melebihi sisa tagihan.")
            ksp.pay(l, amount, "kolektor").getLong("receipt_id")
        }
        t.put("dibayar", t.optLong("dibayar") + amount)
        ksp.payments += JSONObject(i.toString()).put("receipt_id", receipt).put("collector", id(m)).put("received_at", "${ksp.now(id(m))}")
        return result.put("status", "accepted").put("receipt_id", receipt)
    }

    /** The survey held for a pending loan of a member the collector serves; the first write starts it as a draft. */
    fun survei(m: JSONObject, loan: Long) = ksp.loans.firstOrNull { it.getLong("id") == loan && it.getString("status") == "pending" && it.getLong("member_id") in served(m) }
        ?.let { ksp.surveys.getOrPut(loan) { JSONObject().put("loan_id", loan).put("status", "draf").put("foto", JSONArray()) } }
    val noSurvey = { fail(404, "NOT_FOUND", "Pengajuan tidak ditemukan") }

    return listOf(
        route("GET", "/context") { x, m ->
            ok().put("org_id", x.session!!.company.id).put("role", m.getString("role")).put("permissions", m.getJSONArray("permissions"))
                .put("member_id", id(m)).put("design_version", "2").reply()
        },
        route("GET", "/anggota/ringkas") { _, m ->
            val saldo = m.getJSONObject("saldo")
            item(JSONObject().put("member", JSONObject().put("id", id(m)).put("no_anggota", m.getString("no")).put("nama", m.getString("name")))
                .put("saldo", JSONObject(saldo.toString()).put("available", saldo.getLong("sukarela"))).put("server_time", "${ksp.now(id(m))}")
                .put("kyc", JSONObject().put("status", kyc(m).getString("status"))).put("va", JSONArray(ksp.vas.filter { it.getLong("member_id") == id(m) }))
                .put("pinjaman_aktif", JSONArray(ksp.loansOf(id(m)).filter { it.getString("status") == "active" }.map { l ->
                    val open = ksp.rows(l).firstOrNull { ksp.status(l, it) != "lunas" }
                    JSONObject().put("id", l.getLong("id")).put("pokok", l.getLong("principal")).put("sisa_pokok", ksp.outstanding(l))
                        .put("angsuran_berikut", open?.total).put("jatuh_tempo", open?.due?.toString())
                })))
        },
        route("GET", "/members/card") { x, m ->
            if (x.query("id") != "${id(m)}") fail(403, "KSP_FORBIDDEN", "Kartu anggota lain.")
            else item(JSONObject().put("id", id(m)).put("name", m.getString("name")).put("member_no", m.getString("no"))
                .put("qr_string", "KSP|${m.getLong("company")}|${m.getString("no")}"))
        },
        route("GET", "/anggota/tier") { _, m -> m.optJSONObject("tier")?.let { item(it) } ?: fail(404, "NOT_FOUND", "Tidak ditemukan") },
        route("GET", "/(anggota|kolektor)/waktu") { _, m ->
            val zone = ksp.zone(id(m))
            item(JSONObject().put("server_utc", "${Instant.now().truncatedTo(ChronoUnit.SECONDS)}").put("zona", zone.id)
                .put("offset", "${ksp.now(id(m)).offset}").put("tanggal_buku", "${ksp.today(id(m))}").put("terkunci_sampai", JSONObject.NULL))
        },
        route("GET", "/products") { _, _ -> ok().put("items", JSONArray(ksp.products)).reply() },
        route("POST", "/loans/simulate") { x, _ ->
            val p = ksp.product(x.body.getLong("product_id")); val principal = x.body.getLong("principal"); val tenor = x.body.getInt("tenor_months")
            if (principal !in p.getLong("min_amount")..p.getLong("max_amount")) return@route refused("VALIDATION_FAILED", "Nominal di luar plafon produk.")
            val rows = ksp.rows(principal, tenor, p.getLong("annual_rate_bps"), LocalDate.parse(x.body.getString("start_date")))
            var left = principal
            ok().put("principal", principal).put("total_interest", rows.sumOf { it.bunga }).put("total_due", rows.sumOf { it.total })
                .put("net_disbursed", principal - p.getLong("admin_fee"))
                .put("schedule", JSONArray(rows.map { r ->
                    left -= r.pokok
                    JSONObject().put("number", r.n).put("due_date", "${r.due}").put("principal", r.pokok).put("interest", r.bunga).put("total", r.total).put("balance", left)
                })).reply()
        },
        route("POST", "/loans/apply") { x, m ->
            val p = ksp.product(x.body.getLong("product_id")); val principal = x.body.getLong("principal")
            val cap = m.optJSONObject("tier")?.getJSONArray("batas")?.map { it }?.firstOrNull { it.getLong("product_id") == p.getLong("id") }
            if (x.body.getLong("member_id") != id(m) || principal !in p.getLong("min_amount")..(cap?.getLong("plafon_maks") ?: p.getLong("max_amount")))
                return@route refused("VALIDATION_FAILED", "Pengajuan di luar plafon.")
            val l = JSONObject().put("id", ksp.next()).put("member_id", id(m)).put("product_id", p.getLong("id")).put("principal", principal)
                .put("tenor", x.body.getInt("tenor_months")).put("purpose", x.body.getString("purpose")).put("status", "pending")
                .put("dibuat", "${ksp.today(id(m))}")
            ksp.loans += l
            item(JSONObject().put("id", l.getLong("id")).put("status", "pending"))
        },
        route("POST", "/loans/collaterals") { x, m ->
            val l = loan(m, x.body.getLong("loan_id")) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            val c = JSONObject(x.body.toString()).put("id", ksp.next()).apply { remove("idempotency_key") }
            (l.optJSONArray("collaterals") ?: JSONArray().also { l.put("collaterals", it) }).put(c)
            item(c)
        },
        route("GET", "/loans/detail") { x, m -> loan(m, x.query("id")?.toLong())?.let { item(loanJson(it)) } ?: fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan") },
        route("GET", "/anggota/amortisasi") { x, m ->
            val l = loan(m, x.query("loan_id")?.toLong()) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            var left = l.getLong("principal")
            item(JSONObject().put("loan_id", l.getLong("id")).put("metode", "Flat").put("grace_mode", "tanpa")
                .put("baris", JSONArray(ksp.rows(l).map { r ->
                    left -= r.pokok
                    JSONObject().put("no", r.n).put("jatuh_tempo", "${r.due}").put("pokok", r.pokok).put("bunga", r.bunga).put("total", r.total)
                        .put("sisa_pokok", left).put("status", ksp.status(l, r))
                })).put("total", JSONObject().put("dibayar", l.optLong("paid"))))
        },
        route("GET", "/anggota/pinjaman/angsuran") { x, m ->
            val l = loan(m, x.query("id")?.toLong()) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            ok().put("loan", JSONObject().put("id", l.getLong("id")).put("member_id", id(m)).put("status", l.getString("status")))
                .put("sisa_pokok", ksp.outstanding(l))
                .put("items", JSONArray(ksp.rows(l).map { r ->
                    JSONObject().put("number", r.n).put("due_date", "${r.due}").put("principal", r.pokok).put("interest", r.bunga).put("status", ksp.status(l, r))
                })).reply()
        },
        route("POST", "/loans/repay") { x, m ->
            val l = loan(m, x.body.getLong("loan_id")) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            val amount = x.body.getLong("amount"); val saldo = m.getJSONObject("saldo")
            when {
                l.getString("status") != "active" -> refused("LOAN_NOT_ACTIVE", "Pinjaman tidak sedang berjalan.")
                amount > ksp.rows(l).sumOf { it.total } - l.optLong("paid") -> refused("AMOUNT_TOO_HIGH", "Nominal melebihi sisa tagihan.")
                x.body.getString("method") != "saldo" -> {
                    val pay = JSONObject().put("id", ksp.next()).put("status", "pending").put("sandbox", true).put("amount", amount)
                        .put("expires_at", "${ksp.now(id(m)).plusMinutes(15)}").put("qr_string", "00020101021226KSP${l.getLong("id")}5303360540$amount")
                    l.put("pending", (l.optJSONArray("pending") ?: JSONArray()).put(pay))
                    item(JSONObject().put("id", ksp.next()).put("status", "pending").put("payment", pay))
                }
                amount > saldo.getLong("sukarela") -> refused("SALDO_KURANG", "Saldo sukarela tidak cukup.")
                else -> {
                    saldo.put("sukarela", saldo.getLong("sukarela") - amount)
                    ksp.mutation(id(m), "angsuran", "Pinjaman #${l.getLong("id")}", -amount, "Bayar angsuran dari saldo")
                    val paid = ksp.pay(l, amount, "saldo")
                    item(JSONObject().put("id", paid.getLong("id")).put("status", "paid").put("receipt_id", paid.getLong("receipt_id")))
                }
            }
        },
        route("GET", "/payments/status") { x, m ->
            ksp.loansOf(id(m)).flatMap { (it.optJSONArray("pending") ?: JSONArray()).map { p -> p } }.firstOrNull { "${it.getLong("id")}" == x.query("id") }
                ?.let { item(it) } ?: fail(404, "NOT_FOUND", "Pembayaran tidak ditemukan")
        },
        route("GET", "/anggota/mutasi") { x, m ->
            val all = ksp.mutations.filter { it.getLong("member_id") == id(m) }.sortedByDescending { it.getString("waktu") }
            val from = x.query("kursor")?.toInt() ?: 0; val limit = x.query("batas")?.toInt() ?: 20
            item(JSONObject().put("kursor_berikut", if (from + limit < all.size) "${from + limit}" else JSONObject.NULL)
                .put("items", JSONArray(all.drop(from).take(limit).map { t ->
                    JSONObject().put("id", "${t.getString("jenis")}:${ksp.mutations.indexOf(t) + 1}").put("waktu", t.getString("waktu"))
                        .put("jenis", t.getString("jenis")).put("akun", t.getString("akun")).put("jumlah", t.getLong("jumlah"))
                        .put("keterangan", t.getString("keterangan")).put("status", "berhasil")
                })))
        },
        route("GET", "/anggota/pengajuan") { _, m ->
            item(JSONObject().put("items", JSONArray(ksp.loansOf(id(m)).map { l ->
                JSONObject().put("loan_id", l.getLong("id")).put("pokok", l.getLong("principal")).put("tenor_bulan", l.getInt("tenor"))
                    .put("status", l.getString("status")).put("dibuat", l.optString("dibuat")).put("tahap", steps(m, l))
            })))
        },
        route("GET", "/anggota/keputusan") { x, m ->
            val l = loan(m, x.query("loan_id")?.toLong())
            val d = l?.optJSONObject("decision") ?: return@route fail(404, "NOT_FOUND", "Keputusan belum ada")
            item(JSONObject().put("loan_id", l.getLong("id")).put("nomor_keputusan", d.getString("number")).put("nama_koperasi", k.getString("name"))
                .put("nomor_koperasi", k.getString("number")).put("keputusan", "setuju").put("plafon", l.getLong("principal")).put("tenor", l.getInt("tenor"))
                .put("bunga_bps", ksp.product(l.getLong("product_id")).getLong("annual_rate_bps")).put("metode", "Flat")
                .put("tanggal_lokal", l.getString("start")).put("penyetuju", d.getJSONArray("approvers"))
                .put("pdf_url", "/api/v1/ksp/anggota/keputusan/pdf?loan_id=${l.getLong("id")}"))
        },
        route("GET", "/anggota/keputusan/pdf") { x, m ->
            val l = loan(m, x.query("loan_id")?.toLong())
            val d = l?.optJSONObject("decision") ?: return@route fail(404, "NOT_FOUND", "Keputusan belum ada")
            pdfReply("${k.getString("name")} ${k.getString("number")} - SK ${d.getString("number")}", "Anggota ${m.getString("name")} ${m.getString("no")}",
                "Pinjaman #${l.getLong("id")} disetujui: Rp${l.getLong("principal")}, ${l.getInt("tenor")} bulan, mulai ${l.getString("start")}",
                "Penyetuju: " + d.getJSONArray("approvers").map { "${it.getString("nama")} (${it.getString("peran")})" }.joinToString())
        },
        route("GET", "/akad") { x, m ->
            val l = loan(m, x.query("loan_id")?.toLong()) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            val rows = ksp.rows(l); val p = ksp.product(l.getLong("product_id"))
            item(JSONObject().put("loan_id", l.getLong("id")).put("pokok", l.getLong("principal")).put("nama", m.getString("name"))
                .put("tenor_bulan", l.getInt("tenor")).put("jasa", rows.sumOf { it.bunga }).put("angsuran", rows.first().total)
                .put("denda", "${p.getLong("penalty_daily_bps")} bps per hari sesudah ${p.getInt("grace_days")} hari").put("tanggal", l.getString("dibuat"))
                .put("status", if (l.has("signed_at")) "ditandatangani" else "menunggu_tanda_tangan").put("ditandatangani_at", l.opt("signed_at"))
                .put("dokumen_hash", l.opt("hash")).put("kirim_ke", mask(m.getString("phone"))))
        },
        route("POST", "/akad/otp") { x, m ->
            val l = loan(m, x.body.getLong("loan_id")) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            if (l.has("signed_at")) return@route refused("AKAD_SIGNED", "Akad sudah ditandatangani.")
            ksp.otp[l.getLong("id")] = "%06d".format(random.nextInt(1_000_000))
            item(JSONObject().put("terkirim", true).put("kirim_ke", mask(m.getString("phone"))).put("kedaluwarsa", "${ksp.now(id(m)).plusMinutes(5)}").put("ulang_detik", 60))
        },
        route("POST", "/akad/tandatangan") { x, m ->
            val l = loan(m, x.body.getLong("loan_id")) ?: return@route fail(404, "NOT_FOUND", "Pinjaman tidak ditemukan")
            val png = x.body.getString("ttd_png_base64")
            when {
                ksp.otp[l.getLong("id")] == null -> refused("OTP_BELUM", "Minta kode OTP dulu.")
                ksp.otp[l.getLong("id")] != x.body.getString("otp") -> refused("OTP_SALAH", "Kode OTP salah.")
                !x.body.optBoolean("setuju") || !image(png) -> refused("VALIDATION_FAILED", "Tanda tangan dan persetujuan wajib.")
                else -> {
                    ksp.otp.remove(l.getLong("id"))
                    l.put("signed_at", "${ksp.now(id(m))}").put("hash", sha("${l.getLong("id")}|${l.getLong("principal")}|$png"))
                    item(JSONObject().put("status", "ditandatangani").put("dokumen_hash", l.getString("hash")).put("ditandatangani_at", l.getString("signed_at")))
                }
            }
        },
        route("GET", "/kyc") { _, m -> item(kyc(m)) },
        route("POST", "/kyc/(ktp|selfie)") { x, m ->
            val side = x.match.groupValues[1]
            if (!image(x.body.getString("foto_base64"))) return@route refused("VALIDATION_FAILED", "Foto tidak terbaca.")
            val held = m.optJSONObject("kyc") ?: JSONObject().put("status", "belum").also { m.put("kyc", it) }
            held.put(side, true).put("status", "draf")
            // The KTP is read from what the stand-in holds of this member, as a stand-in for the reading service.
            if (side == "ktp") held.put("ocr", m.getJSONObject("ktp")).put("ai", false)
            item(kyc(m))
        },
        route("POST", "/kyc/kirim") { x, m ->
            val held = m.optJSONObject("kyc")
            if (held?.has("ktp") != true || !held.has("selfie")) refused("KYC_FOTO", "Foto KTP dan selfie wajib.")
            else {
                held.put("status", "menunggu").put("data", x.body.getJSONObject("data")).put("penghasilan_bulanan", x.body.getLong("penghasilan_bulanan"))
                item(kyc(m))
            }
        },
        route("GET", "/gateway/info") { _, _ -> item(JSONObject(k.getJSONObject("gateway").toString()).put("sandbox", true).put("mode", "sandbox")) },
        route("GET", "/va") { _, m -> item(JSONObject().put("sandbox", true).put("items", JSONArray(ksp.vas.filter { it.getLong("member_id") == id(m) }))) },
        route("POST", "/va/buat") { x, m ->
            val bank = x.body.getString("bank"); val tujuan = x.body.getString("tujuan"); val loanId = x.body.optLong("loan_id")
            val banks = k.getJSONObject("gateway").getJSONArray("bank").toList()
            if (bank !in banks || tujuan == "angsuran" && loan(m, loanId)?.getString("status") != "active") return@route refused("VALIDATION_FAILED", "VA tidak dapat dibuat.")
            val nomor = "88%02d%d%04d".format(banks.indexOf(bank) + 1, id(m), if (tujuan == "angsuran") loanId % 10000 else 0)
            val va = ksp.vas.firstOrNull { it.getString("nomor") == nomor } ?: JSONObject().put("id", ksp.next()).put("member_id", id(m)).put("bank", bank)
                .put("nomor", nomor).put("tujuan", tujuan).put("loan_id", if (tujuan == "angsuran") loanId else JSONObject.NULL).put("status", "aktif").also { ksp.vas += it }
            item(va)
        },
        route("GET", "/pin") { _, m -> item(pinJson(m)) },
        route("POST", "/pin/set") { x, m ->
            val pin = m.optJSONObject("pin") ?: JSONObject().also { m.put("pin", it) }
            val wrong = pin.optInt("wrong")
            when {
                !pinJson(m).isNull("locked_until") -> fail(423, "PIN_TERKUNCI", "PIN terkunci. Coba lagi nanti.")
                pin.has("pin") && pin.getString("pin") != x.body.optString("old_pin") -> {
                    pin.put("wrong", wrong + 1)
                    if (wrong + 1 >= 5) pin.put("locked_until", LocalDateTime.now(ksp.zone(id(m))).plusMinutes(15).format(SQL)).put("wrong", 0)
                    refused("PIN_SALAH", "PIN lama salah. Sisa ${4 - wrong} kali percobaan sebelum terkunci.")
                }
                else -> {
                    pin.put("pin", x.body.getString("pin")).put("wrong", 0).put("set_at", LocalDateTime.now(ksp.zone(id(m))).format(SQL))
                    item(pinJson(m))
                }
            }
        },
        route("GET", "/anggota/notifikasi") { _, m -> ok().put("items", JSONArray(ksp.notices.filter { it.getLong("member_id") == id(m) }.reversed())).reply() },
        route("GET", "/asisten/saran") { _, m ->
            val due = ksp.loansOf(id(m)).filter { it.getString("status") == "active" }
                .mapNotNull { l -> ksp.rows(l).firstOrNull { ksp.status(l, it) != "lunas" }?.let { "Angsuran pinjaman #${l.getLong("id")} jatuh tempo ${it.due}" } }
            item(JSONObject().put("salam", "Halo, ${m.getString("name")}").put("tugas", JSONArray(due.map { JSONObject().put("teks", it) }))
                .put("tombol", JSONArray(listOf("cek_saldo" to "Cek saldo", "pinjam" to "Pinjam 2 juta 12 bulan").map { (n, l) -> JSONObject().put("niat", n).put("label", l) })))
        },
        route("POST", "/asisten/niat") { x, m -> item(niat(m, x.body.getString("teks"))) },
        kolektor("GET", "/kolektor/paket") { _, m ->
            val tugas = tugas(m)
            item(JSONObject().put("versi", sha("$tugas")).put("server_time", "${ksp.now(id(m))}").put("berlaku_jam", 24).put("tugas", JSONArray(tugas))
                .put("operasi", JSONArray(listOf("savings.deposit", "loan.repay"))).put("batas_batch", 100))
        },
        kolektor("POST", "/sync") { x, m -> ok().put("results", JSONArray(x.body.getJSONArray("items").map { setor(m, it) })).reply() },
        kolektor("POST", "/kolektor/cek") { x, m ->
            item(JSONObject().put("items", JSONArray(x.body.getJSONArray("client_ids").toList().map { key ->
                val p = ksp.payments.firstOrNull { it.getString("client_id") == key && it.getLong("collector") == id(m) }
                JSONObject().put("client_id", key).put("status", if (p == null) "tidak_ada" else "diterima").put("receipt_id", p?.getLong("receipt_id"))
            })))
        },
        kolektor("POST", "/kolektor/lampiran") { x, m ->
            val p = ksp.payments.firstOrNull { it.getString("client_id") == x.body.getString("client_id") && it.getLong("collector") == id(m) }
                ?: return@kolektor refused("SETORAN_BELUM_ADA", "Setoran belum diterima server.")
            if (x.body.optString("foto_base64").let { it.isNotEmpty() && !image(it) }) return@kolektor refused("VALIDATION_FAILED", "Foto tidak terbaca.")
            p.put("lampiran", JSONObject(x.body.toString()).put("id", ksp.next()))
            item(JSONObject().put("client_id", p.getString("client_id")).put("id", p.getJSONObject("lampiran").getLong("id")))
        },
        route("GET", "/receipts/pdf") { x, m ->
            val p = ksp.payments.firstOrNull { "${it.getLong("receipt_id")}" == x.query("id") && it.getLong("collector") == id(m) }
            // A member gets the receipt of a payment on the member's own loan; a collector that of a deposit the collector took.
            val own = ksp.loansOf(id(m)).firstNotNullOfOrNull { l -> (l.optJSONArray("payments") ?: JSONArray()).map { it }.firstOrNull { "${it.getLong("receipt_id")}" == x.query("id") }?.let { l to it } }
            if (p == null) return@route own?.let { (l, paid) -> pdfReply("${k.getString("name")} - Struk #${paid.getLong("receipt_id")}", "Anggota ${m.getString("name")} ${m.getString("no")}",
                "Angsuran pinjaman #${l.getLong("id")}: Rp${paid.getLong("amount")} lewat ${paid.getString("via")}", "Dibayar ${paid.getString("occurred_at")}") }
                ?: fail(404, "NOT_FOUND", "Struk tidak ditemukan")
            val a = ksp.member(p.getLong("member_id"))
            val what = if (p.getString("operation") == "loan.repay") "Angsuran pinjaman #${p.getLong("loan_id")}" else "Simpanan ${p.getString("kind")}"
            pdfReply("${k.getString("name")} - Struk #${p.getLong("receipt_id")}", "Anggota ${a.getString("name")} ${a.getString("no")}",
                "$what: Rp${p.getLong("amount")} tunai", "Diterima ${p.getString("received_at")} oleh ${m.getString("name")}")
        },
        kolektor("POST", "/kunjungan/checkin") { x, m ->
            if (x.body.getLong("member_id") !in ksp.members.map(::id)) return@kolektor refused("ANGGOTA_TIDAK_ADA", "Anggota tidak ditemukan.")
            if (x.body.optString("foto_base64").let { it.isNotEmpty() && !image(it) }) return@kolektor refused("VALIDATION_FAILED", "Foto tidak terbaca.")
            val v = JSONObject(x.body.toString()).put("id", ksp.next()).put("collector", id(m)).also { ksp.visits += it }
            item(JSONObject().put("id", v.getLong("id")))
        },
        kolektor("GET", "/cari/anggota") { x, m ->
            val q = x.query("q").orEmpty().lowercase()
            ok().put("items", JSONArray(ksp.members.filter { a -> a.getString("role") == "anggota" && a.getLong("company") == m.getLong("company") &&
                listOf("name", "no", "phone").any { q in a.getString(it).lowercase() } }.map { a ->
                JSONObject().put("id", id(a)).put("nama", a.getString("name")).put("member_no", a.getString("no")).put("hp_samar", a.getString("phone"))
                    .put("wilayah", a.optString("wilayah")).put("alamat_singkat", a.optString("alamat")).put("status", "aktif")
            })).reply()
        },
        kolektor("GET", "/survei/antrean") { _, m ->
            ok().put("items", JSONArray(ksp.loans.filter { it.getString("status") == "pending" && it.getLong("member_id") in served(m) }.map { l ->
                val a = ksp.member(l.getLong("member_id"))
                JSONObject().put("loan_id", l.getLong("id")).put("member_id", id(a)).put("nama", a.getString("name")).put("alamat", a.optString("alamat"))
                    .put("wilayah", a.optString("wilayah")).put("amount", l.getLong("principal")).put("product_nama", ksp.product(l.getLong("product_id")).getString("name"))
                    .put("wajib_survei", true).put("survei_status", ksp.surveys[l.getLong("id")]?.getString("status") ?: "belum")
            })).reply()
        },
        kolektor("GET", "/survei") { x, _ -> ksp.surveys[x.query("loan_id")?.toLong()]?.let { item(it) } ?: fail(404, "NOT_FOUND", "Survei belum ada") },
        kolektor("POST", "/survei/foto") { x, m ->
            val s = survei(m, x.body.getLong("loan_id")) ?: return@kolektor noSurvey()
            if (!image(x.body.getString("foto_base64"))) return@kolektor refused("VALIDATION_FAILED", "Foto tidak terbaca.")
            val foto = JSONObject().put("id", ksp.next()).put("jenis", x.body.getString("jenis")).also { s.getJSONArray("foto").put(it) }
            ok().put("foto", foto).reply()
        },
        kolektor("POST", "/survei/simpan") { x, m ->
            val b = x.body; val s = survei(m, b.getLong("loan_id")) ?: return@kolektor noSurvey()
            if (b.getBoolean("selesai") && s.getJSONArray("foto").length() == 0) return@kolektor refused("SURVEI_FOTO", "Lampirkan minimal 1 foto.")
            listOf("tanggal", "lat", "lng", "akurasi_m", "kondisi_usaha", "penghasilan_bulan", "pengeluaran_bulan", "catatan", "rekomendasi").forEach { s.put(it, b.opt(it)) }
            item(s.put("sisa_bulan", b.getLong("penghasilan_bulan") - b.getLong("pengeluaran_bulan")).put("status", if (b.getBoolean("selesai")) "selesai" else "draf"))
        },
        // A plain stand-in for the scoring service: what is left of the surveyed income against the loan's first instalment.
        kolektor("POST", "/survei/ai") { x, m ->
            val s = survei(m, x.body.getLong("loan_id"))?.takeIf { it.has("sisa_bulan") } ?: return@kolektor refused("SURVEI_BELUM", "Simpan isian survei dulu.")
            val sisa = s.getLong("sisa_bulan"); val angsuran = ksp.rows(loanOf(s.getLong("loan_id"))).first().total
            val ai = JSONObject().put("saran", if (sisa >= 2 * angsuran) "layak" else if (sisa >= angsuran) "pertimbangkan" else "tidak_layak")
                .put("ringkasan", "Sisa penghasilan Rp$sisa per bulan untuk angsuran Rp$angsuran.").put("ai", false)
                .put("alasan", JSONArray(listOf("Kondisi usaha: ${s.optString("kondisi_usaha")}", "Foto terlampir: ${s.getJSONArray("foto").length()}")))
            s.put("ai", ai)
            ok().put("ai", ai).reply()
        },
        // A plain stand-in for the reading service: the photo reads as that kind of document of the first member on the
        // collector's tasks who has one.
        kolektor("POST", "/dokumen/baca") { x, m ->
            val jenis = x.body.getString("jenis")
            if (!image(x.body.getString("foto_base64"))) return@kolektor refused("VALIDATION_FAILED", "Foto tidak terbaca.")
            val data = served(m).firstNotNullOfOrNull { ksp.member(it).optJSONObject("dokumen")?.optJSONObject(jenis) } ?: JSONObject()
            ok().put("jenis", jenis).put("data", data).put("peringatan", JSONArray()).put("ai", false).put("yakin", if (data.length() > 0) 1.0 else 0.0).reply()
        },
    )
}

private val SQL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

private fun JSONArray.toList(): List<Any> = (0 until length()).map { get(it) }
