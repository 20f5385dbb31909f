// Stand-in for the app's backend, account part: password change, company switch, onboarding and
// the activation page (/atur-ulang-sandi) that sets a first password from an invitation token.
package id.fenrorel.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject

private val csrfTokens = ConcurrentHashMap<String, String>()

fun StandInServer.accountRoutes(): List<StandInServer.Route> = listOf(
    StandInServer.Route("POST", Regex("/api/v1/auth/password/change"), true) { x ->
        val user = x.session!!.user
        val new = x.body.optString("new")
        when {
            x.body.optString("current") != user.password -> fail(403, "", "Kata sandi sekarang salah.")
            new.toByteArray().size < 8 -> fail(422, "VALIDATION_FAILED", "Kata sandi baru minimal 8 karakter.")
            new != x.body.optString("confirm") -> fail(422, "VALIDATION_FAILED", "Konfirmasi tidak sama.")
            else -> { user.password = new; user.mustChange = false; ok().put("me", me(x.session)).reply() }
        }
    },
    StandInServer.Route("POST", Regex("/api/v1/auth/switch-org"), true) { x ->
        val id = x.body.getLong("organization_id")
        if (x.session!!.user.memberships.none { it.company == id }) fail(403, "FORBIDDEN", "Bukan anggota perusahaan ini.")
        else { x.session.company = data.company(id); ok().put("me", me(x.session)).reply() }
    },
    StandInServer.Route("POST", Regex("/api/v1/onboarding/profile"), true) { x ->
        val nik = x.body.optString("ktp_no")
        if (nik.isNotEmpty() && !nik.matches(Regex("[0-9]{16}"))) fail(422, "VALIDATION_FAILED", "Periksa kembali data yang dikirim.")
        else {
            // What the app sends is kept on the user's profile, which GET /api/v1/me/profile reads.
            val user = x.session!!.user; val profiles = seed.getJSONObject("employee").getJSONArray("profiles")
            val held = profiles.map { it }.firstOrNull { it.getLong("user_id") == user.id } ?: JSONObject().put("user_id", user.id).also { profiles.put(it) }
            x.body.keys().forEach { held.put(it, x.body.get(it)) }
            user.onboardingRequired = false; ok().reply()
        }
    },
    StandInServer.Route("GET", Regex("/atur-ulang-sandi"), false) { x ->
        val user = data.users.firstOrNull { it.activation != null && it.activation == x.query("t") }
        if (user == null) MockResponse().setResponseCode(200).setBody("<html><body><p>Tautan tidak berlaku.</p></body></html>")
        else {
            val csrf = ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
            csrfTokens[user.activation!!] = csrf
            MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8")
                .setHeader("Set-Cookie", "halaman=$csrf; Path=/; Secure; HttpOnly")
                .setBody("""<html><head><meta name="csrf" content="$csrf"></head><body><form id="fGanti">""" +
                    """<input type="text" name="username" value="${user.username}"></form></body></html>""")
        }
    },
    StandInServer.Route("POST", Regex("/atur-ulang-sandi"), false) { x ->
        val form = x.request.body.clone().readUtf8().split('&').associate {
            it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val token = form["t"].orEmpty()
        val user = data.users.firstOrNull { it.activation != null && it.activation == token }
        val csrf = csrfTokens[token]
        when {
            user == null -> JSONObject().put("ok", false).put("error", "Tautan sudah tidak berlaku.").reply(410)
            csrf == null || form["_csrf"] != csrf || x.request.getHeader("X-CSRF") != csrf ||
                x.request.getHeader("Cookie")?.contains("halaman=$csrf") != true -> JSONObject().put("ok", false).reply(419)
            form["password"].orEmpty().length < 8 || form["password"] != form["password2"] ->
                JSONObject().put("ok", false).put("error", "Kata sandi belum memenuhi syarat.").reply(422)
            else -> {
                user.password = form["password"]; user.activation = null; csrfTokens.remove(token)
                ok().put("username", user.username).reply()
            }
        }
    },
)
