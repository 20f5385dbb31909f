// Stand-in for the app's backend server, for runs and tests on this machine: HTTPS on 127.0.0.1, data seeded from stubs/seed.json.
package id.fenrorel.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers the app's calls from in-memory data seeded from [seed]: logins create bearer tokens, every
 * Bearer call is looked up in [Data.sessions], logout revokes. Paths it does not know get 404.
 */
class StandInServer(seed: File = File("stubs/seed.json")) {
    class Company(val id: Long, val name: String, val code: String, val city: String, val timezone: String,
                  val logoUrl: String, val minClientVersion: Int, val bootstrapExpired: Boolean, val modules: JSONArray)
    /** [permissions] are added to the company's modules of the same key for this member only (e.g. "people.manage"). */
    class Membership(val company: Long, val employeeId: Long?, val selfService: Set<String>, val permissions: Set<String> = emptySet())
    class User(val id: Long, val username: String, var password: String?, val name: String, val memberships: List<Membership>) {
        var mustChange = false
        var onboardingRequired = false
        var activation: String? = null
    }
    class Session(val user: User, var company: Company, val remember: Boolean)

    /** What the server holds; tests may read it (e.g. whether a token is still in [sessions]). */
    class Data(val companies: List<Company>, val users: List<User>) {
        val sessions = ConcurrentHashMap<String, Session>()
        fun company(id: Long) = companies.first { it.id == id }
    }

    /** One request on its way to a handler: the path's match, the session (for Bearer routes) and the JSON body. */
    class Exchange(val request: RecordedRequest, val match: MatchResult, val session: Session?) {
        val body: JSONObject by lazy { request.body.clone().readUtf8().ifBlank { "{}" }.let(::JSONObject) }
        fun query(name: String): String? = request.requestUrl?.queryParameter(name)
    }

    class Route(val method: String, val path: Regex, val bearer: Boolean, val handle: (Exchange) -> MockResponse)

    /** The whole seed file; each area's routes read their own part of it. */
    val seed: JSONObject = JSONObject(seed.readText())
    val data: Data = load(this.seed)
    private val root = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in root").build()
    private val server = MockWebServer()
    private val random = SecureRandom()
    private var trust: File? = null

    /** The session's routes here; each area of the app adds its own from a file beside this one. */
    private val routes: List<Route> by lazy {
        listOf(
            Route("POST", Regex("/api/v1/auth/login"), false, ::login),
            Route("GET", Regex("/api/v1/orgs/search"), false, ::searchOrgs),
            Route("GET", Regex("/api/v1/me"), true) { ok().put("me", me(it.session!!)).reply() },
            Route("GET", Regex("/api/v1/bootstrap"), true, ::bootstrap),
            Route("POST", Regex("/api/v1/auth/logout"), true, ::logout),
        ) +
            accountRoutes() +
            employeeRoutes() +
            attendanceRoutes() +
            workforceRoutes() +
            taskRoutes() +
            updateRoutes() +
            businessRoutes() +
            fieldRoutes() +
            kspRoutes() +
            driverRoutes() +
            chatRoutes() + notificationRoutes()
    }

    /** The other hosts the app calls that this server stands in for; runs map them here through fenrorel.hosts. */
    private val hosts = listOf(UPDATE_HOST, TILE_HOST)

    /** https://127.0.0.1:PORT, without a trailing slash; valid after [start]. */
    val baseUrl: String get() = "https://127.0.0.1:${server.port}"

    fun start(): StandInServer {
        val certificate = HeldCertificate.Builder().commonName("127.0.0.1")
            .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost")
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.signedBy(root).build()
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate).build()
        server.useHttps(handshake.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /**
     * Stops the server. Every connection is closed by then; MockWebServer may still give up waiting
     * for a connection task that a phone's background request left busy, which ends on its own.
     */
    fun shutdown() {
        closeSockets()
        try { server.shutdown() } catch (e: java.io.IOException) { if (e.message?.startsWith("Gave up waiting") != true) throw e }
    }

    /** Writes (once) a PKCS12 trust store holding the root certificate; its password is [TRUST_PASSWORD]. */
    @Synchronized
    fun trustStore(): File = trust ?: File.createTempFile("stand-in-trust", ".p12").also { file ->
        file.deleteOnExit()
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        store.setCertificateEntry("stand-in-root", root.certificate)
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        trust = file
    }

    /** Makes clients built from now on trust this server, and points the app at [baseUrl] and at this server for [hosts]. */
    fun trustInJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore().absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("fenrorel.base_url", baseUrl)
        System.setProperty("fenrorel.hosts", hosts.joinToString(",") { "$it=127.0.0.1:${server.port}" })
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: request.path.orEmpty().substringBefore('?')
        for (route in routes) {
            if (route.method != request.method) continue
            val match = route.path.matchEntire(path) ?: continue
            val session = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { data.sessions[it] }
            if (route.bearer && session == null) return fail(401, "UNAUTHORIZED", "Sesi berakhir.")
            // A temporary password opens nothing but the account itself until it is changed.
            if (route.bearer && session!!.user.mustChange && path !in PASSWORD_OPEN) {
                return fail(403, "PASSWORD_CHANGE_REQUIRED", "Ganti kata sandi sementara Anda dulu.")
            }
            return try {
                route.handle(Exchange(request, match, session))
            } catch (e: org.json.JSONException) {
                fail(422, "VALIDATION_FAILED", "Periksa kembali data yang dikirim.")
            }
        }
        return fail(404, "NOT_FOUND", "Tidak ditemukan")
    }

    private fun login(x: Exchange): MockResponse {
        val identity = x.body.optString("identity").trim()
        val user = data.users.firstOrNull { it.username.equals(identity, ignoreCase = true) }
        if (user?.password == null || user.password != x.body.optString("password")) return wrongLogin()
        val org = if (x.body.isNull("org")) null else x.body.get("org").toString().toLongOrNull() ?: return wrongLogin()
        val membership = when {
            org != null -> user.memberships.firstOrNull { it.company == org } ?: return wrongLogin()
            user.memberships.size == 1 -> user.memberships[0]
            else -> return fail(422, "VALIDATION_FAILED", "Pilih perusahaan terlebih dahulu.")
        }
        val token = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val session = Session(user, data.company(membership.company), x.body.optBoolean("remember"))
        data.sessions[token] = session
        return ok().put("token", token).put("me", me(session)).reply()
    }

    private fun wrongLogin() = fail(401, "INVALID_CREDENTIALS", "Nama pengguna atau kata sandi salah.")

    private fun searchOrgs(x: Exchange): MockResponse {
        val q = x.query("q").orEmpty().trim()
        val found = data.companies.filter { it.name.contains(q, ignoreCase = true) || it.code.contains(q, ignoreCase = true) }
        return ok().put("orgs", JSONArray(found.map { org(it).put("code", it.code).put("city", it.city) })).reply()
    }

    private fun bootstrap(x: Exchange): MockResponse {
        val s = x.session!!
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val expires = if (s.company.bootstrapExpired) now.minusSeconds(60) else now.plusSeconds(300)
        val member = s.user.memberships.first { it.company == s.company.id }
        val self = JSONObject().put("linked", member.employeeId != null).put("employee_id", member.employeeId)
        SELF_SERVICE.forEach { self.put(it, it in member.selfService) }
        return ok().put("schema_version", 1).put("company_id", s.company.id).put("user_id", s.user.id)
            .put("timezone", s.company.timezone).put("server_time", now.toString()).put("expires_at", expires.toString())
            .put("config_version", "v1").put("min_client_version_code", s.company.minClientVersion)
            .put("modules", JSONArray(s.company.modules.map { m -> JSONObject(m.toString()).also { c ->
                member.permissions.filter { it.startsWith(c.getString("key") + ".") }.forEach(c.getJSONArray("permissions")::put) } }))
            .put("self_service", self)
            .put("company", JSONObject().put("name", s.company.name).put("logo_url", s.company.logoUrl))
            .put("user", JSONObject().put("onboarding_required", s.user.onboardingRequired)).reply()
    }

    private fun logout(x: Exchange): MockResponse {
        data.sessions.remove(x.request.getHeader("Authorization")!!.removePrefix("Bearer "))
        return ok().reply()
    }

    fun me(s: Session) = JSONObject().put("id", s.user.id).put("name", s.user.name).put("username", s.user.username)
        .put("org", org(s.company)).put("mustChange", s.user.mustChange).put("onboarding_required", s.user.onboardingRequired)
        .put("orgs", JSONArray(s.user.memberships.map { org(data.company(it.company)) }))
        .put("ktp", JSONObject().put("required", false)).put("faceSmileRequired", true).put("faceSmileTtl", 300)
        .put("tasks", taskFlags(s)).put("driver", driverFlags(s)).let { identity(s, it) }

    fun org(c: Company): JSONObject = JSONObject().put("id", c.id).put("name", c.name)

    companion object {
        const val TRUST_PASSWORD = "stand-in"
        private val PASSWORD_OPEN = setOf("/api/v1/me", "/api/v1/auth/password/change", "/api/v1/auth/logout")
        private val SELF_SERVICE = listOf("attendance_check", "attendance_own_history", "schedule_own",
            "payslip_own", "leave_request", "overtime_request")

        private fun load(seed: JSONObject): Data {
            val companies = seed.getJSONArray("companies").map {
                Company(it.getLong("id"), it.getString("name"), it.getString("code"), it.getString("city"),
                    it.getString("timezone"), it.optString("logo_url"), it.optInt("min_client_version_code", 1),
                    it.optBoolean("bootstrap_expired"), it.getJSONArray("modules"))
            }
            val users = seed.getJSONArray("users").map { u ->
                User(u.getLong("id"), u.getString("username"), u.optString("password").ifEmpty { null }, u.getString("name"),
                    u.getJSONArray("memberships").map { m ->
                        Membership(m.getLong("company"), m.optLong("employee_id").takeIf { it > 0 },
                            m.optJSONArray("self_service")?.let { a -> (0 until a.length()).map(a::getString).toSet() }.orEmpty(),
                            m.optJSONArray("permissions")?.let { a -> (0 until a.length()).map(a::getString).toSet() }.orEmpty())
                    }).apply {
                    mustChange = u.optBoolean("must_change"); onboardingRequired = u.optBoolean("onboarding_required")
                    activation = u.optString("activation").ifEmpty { null }
                }
            }
            return Data(companies, users)
        }
    }
}

fun ok(): JSONObject = JSONObject().put("ok", true)

fun JSONObject.reply(status: Int = 200): MockResponse = MockResponse().setResponseCode(status)
    .setHeader("Content-Type", "application/json; charset=utf-8").setBody(toString())

fun fail(status: Int, code: String, text: String): MockResponse =
    JSONObject().put("ok", false).put("error_code", code).put("error", text).reply(status)

fun <T> JSONArray.map(f: (JSONObject) -> T): List<T> = (0 until length()).map { f(getJSONObject(it)) }
