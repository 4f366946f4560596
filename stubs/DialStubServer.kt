// Stand-in for the Dial server, which is not here: a small working server on 127.0.0.1 written from
// DialApi's calls, keeping its data in memory. Sign-in codes it sends are printed to its console;
// tokens it issues expire and refresh; customers and calls it stores come back in the workspace.
// The AI note reader (/call-assistant) and Google's token check are plain stand-ins.
package `in`.drarivo.dial.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DialStubServer(port: Int = 0, private val updateApk: File = File("target/stub-update/Dial.apk")) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val random = SecureRandom()
    private val pendingCodes = HashMap<String, String>()
    private val accessTokens = HashMap<String, Pair<String, Long>>()
    private val refreshTokens = HashMap<String, String>()
    private val contacts = ArrayList<JSONObject>()
    private val calls = ArrayList<JSONObject>()

    /** Lifetime of the access tokens it issues. */
    var accessTokenSeconds = 900L

    /** What it serves at /downloads/Dial.json; tests may change a field to see the app refuse it. */
    val updateManifest = JSONObject()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        seed()
        server.createContext("/") { exchange ->
            val reply = runCatching { route(exchange) }.getOrElse { 500 to JSONObject().put("error", it.toString()) }
            if (reply.second is ByteArray) send(exchange, reply.first, reply.second as ByteArray, "application/octet-stream")
            else send(exchange, reply.first, reply.second.toString().toByteArray(), "application/json")
        }
    }

    fun start(): DialStubServer = apply {
        server.start()
        publishUpdate()
    }

    /** The manifest of the APK it serves, as stubs/update/AndroidManifest.xml gives it. */
    private fun publishUpdate() {
        if (!updateApk.isFile) return
        updateManifest.put("packageName", "in.drarivo.dial").put("versionCode", 1036).put("versionName", "1.1.36")
            .put("apkUrl", "$baseUrl/downloads/Dial.apk").put("sha256", sha256(updateApk.readBytes()))
    }

    fun stop() = server.stop(0)

    /** The code last sent to this address, as its console shows it. */
    @Synchronized fun codeFor(email: String): String? = pendingCodes[email.lowercase()]

    /** Back to the seeded team, as a fresh server starts. */
    @Synchronized fun reset() {
        contacts.clear()
        calls.clear()
        seed()
        publishUpdate()
    }

    /** Lets every access token issued so far run out, as time would. */
    @Synchronized fun expireAccessTokens() {
        accessTokens.replaceAll { _, value -> value.first to 0L }
    }

    @Synchronized private fun route(exchange: HttpExchange): Pair<Int, Any> {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when ("$method $path") {
            "GET /downloads/Dial.json" -> return if (updateManifest.length() == 0) notFound() else 200 to updateManifest
            "GET /downloads/Dial.apk" -> return if (updateApk.isFile) 200 to updateApk.readBytes() else notFound()
            "POST /api/dial/mobile-auth/send-code" -> {
                val email = body.optString("email").trim().lowercase()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return error(400, "Enter a valid work email.")
                val code = pendingCodes.getOrPut(email) { "%06d".format(random.nextInt(1_000_000)) }
                println("Dial stub server: sign-in code for $email is $code")
                return 200 to JSONObject().put("message", "We sent a 6-digit code to $email.")
            }
            "POST /api/dial/mobile-auth/verify-code" -> {
                val email = body.optString("email").trim().lowercase()
                if (pendingCodes[email] == null || pendingCodes[email] != body.optString("code").trim()) {
                    return error(400, "That code is not right. Check the latest code and try again.")
                }
                pendingCodes.remove(email)
                return 200 to issueSession(email)
            }
            "POST /api/dial/mobile-auth/refresh" -> {
                val email = refreshTokens.remove(body.optString("refreshToken"))
                    ?: return error(401, "Your session expired. Sign in again.")
                return 200 to issueSession(email)
            }
            "POST /api/dial/mobile-auth/google" -> {
                // Stand-in check: the token's middle part is JSON naming the account and the nonce.
                val claims = runCatching {
                    JSONObject(String(Base64.getUrlDecoder().decode(body.optString("idToken").split('.')[1])))
                }.getOrNull()
                // Only the nonce and a nonblank email are checked here. The signature, issuer,
                // audience and expiry are never checked, and no Google key is fetched. Google's ID
                // token verification rejects a token that fails any of those checks. So an
                // unsigned header.claims. token with the matching nonce signs in here, and it
                // would not sign in against Google.
                if (claims == null || claims.optString("nonce") != body.optString("nonce") || claims.optString("email").isBlank()) {
                    return error(401, "Google could not confirm this account.")
                }
                return 200 to issueSession(claims.getString("email").lowercase(), claims.optString("name"))
            }
        }
        val email = memberOf(exchange) ?: return error(401, "Your session expired. Sign in again.")
        val contactPath = Regex("/api/dial/contacts/([^/]+)").matchEntire(path)
        return when {
            method == "GET" && path == "/api/dial/workspace" -> 200 to JSONObject()
                .put("workspace", JSONObject().put("name", "Drarivo Sales"))
                .put("member", JSONObject().put("id", "member-" + email.hashCode().toUInt()).put("display_name", email.substringBefore('@')).put("email", email))
                .put("contacts", JSONArray(contacts))
                .put("calls", JSONArray(calls.sortedByDescending { it.optString("called_at") }))
            method == "POST" && path == "/api/dial/contacts" -> {
                val phone = body.optString("phone").trim()
                if (phone.none(Char::isDigit)) return error(400, "A phone number is required.")
                val contact = contact(body.optString("name").trim().ifBlank { phone }, phone, "", "", "new", null)
                    .put("source", body.optString("source"))
                contacts.add(0, contact)
                200 to JSONObject().put("contact", contact)
            }
            method == "PATCH" && contactPath != null -> {
                val contact = contacts.firstOrNull { it.getString("id") == contactPath.groupValues[1] }
                    ?: return error(404, "That customer is no longer in this team.")
                if (body.has("status")) contact.put("status", body.getString("status"))
                if (body.has("nextCallAt")) contact.put("next_call_at", body.opt("nextCallAt"))
                if (body.has("nextCallNote")) contact.put("next_call_note", body.opt("nextCallNote"))
                200 to JSONObject().put("contact", contact)
            }
            method == "POST" && path == "/api/dial/calls" -> {
                val contact = contacts.firstOrNull { it.getString("id") == body.optString("contactId") }
                    ?: return error(404, "That customer is no longer in this team.")
                val call = JSONObject().put("id", UUID.randomUUID().toString()).put("contact_id", contact.getString("id"))
                    .put("outcome", body.optString("outcome")).put("notes", body.optString("notes"))
                    .put("duration_seconds", body.opt("durationSeconds")).put("called_at", body.optString("calledAt"))
                calls.add(call)
                contact.put("status", body.optString("outcome"))
                if (body.optBoolean("clearCallback")) {
                    contact.put("next_call_at", JSONObject.NULL).put("next_call_note", "")
                } else {
                    contact.put("next_call_at", body.opt("nextCallAt")).put("next_call_note", body.optString("nextCallNote"))
                }
                200 to JSONObject().put("call", call)
            }
            method == "POST" && path == "/api/dial/call-assistant" -> {
                val contact = contacts.firstOrNull { it.getString("id") == body.optString("contactId") }
                    ?: return error(404, "That customer is no longer in this team.")
                200 to JSONObject().put("suggestion", readNote(contact, body))
            }
            else -> notFound()
        }
    }

    /**
     * Stand-in for the AI reader: a few keyword rules of its own. The app's own reading
     * (selectedOutcome, selectedCallbackAt) is kept where the rules find nothing; a disagreement or
     * a callback without a time asks for review.
     */
    private fun readNote(contact: JSONObject, body: JSONObject): JSONObject {
        val text = body.optString("transcript").lowercase()
        val selected = body.optString("selectedOutcome").takeIf { it.isNotBlank() }
        val name = contact.optString("name").substringBefore(' ')
        val read = when {
            "not interested" in text -> "not_interested"
            "busy" in text -> "busy"
            "tomorrow" in text || "call back" in text || "callback" in text -> "callback"
            "interested" in text -> "interested"
            else -> null
        }
        val outcome = read ?: selected ?: "needs_review"
        val callbackAt = body.optString("selectedCallbackAt").takeIf { it.isNotBlank() }
            ?: if (outcome == "callback" && "tomorrow" in text) {
                LocalDate.now().plusDays(1).atTime(LocalTime.of(10, 0)).atZone(ZoneId.systemDefault()).toInstant().toString()
            } else null
        val draft = when (outcome) {
            "callback" -> "Hi $name, thanks for your time today. I will call you back as we discussed."
            "interested" -> "Hi $name, thanks for your interest. I will share the details shortly."
            else -> ""
        }
        val unsure = read == null || (selected != null && selected != read) || (outcome == "callback" && callbackAt == null)
        return JSONObject().put("outcome", outcome).put("confidence", if (unsure) 0.3 else 0.8)
            .put("callbackAt", callbackAt ?: JSONObject.NULL).put("messageDraft", draft)
            .put("summary", body.optString("transcript").take(180)).put("requiresReview", unsure)
    }

    private fun issueSession(email: String, displayName: String = ""): JSONObject {
        val access = token()
        val refresh = token()
        val expiresAt = System.currentTimeMillis() + accessTokenSeconds * 1000
        accessTokens[access] = email to expiresAt
        refreshTokens[refresh] = email
        return JSONObject()
            .put("session", JSONObject().put("accessToken", access).put("refreshToken", refresh).put("expiresAt", expiresAt))
            .put("user", JSONObject().put("email", email).put("displayName", displayName.ifBlank { email.substringBefore('@') }))
    }

    private fun memberOf(exchange: HttpExchange): String? {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: return null
        val (email, expiresAt) = accessTokens[token] ?: return null
        return email.takeIf { expiresAt > System.currentTimeMillis() }
    }

    private fun seed() {
        val tomorrow = LocalDate.now().plusDays(1).atTime(11, 0).atZone(ZoneId.systemDefault()).toInstant().toString()
        contacts += contact("Asha Verma", "+91 98765 43210", "Verma Traders", "200 office chairs for a new branch", "new", null)
        contacts += contact("Rahul Mehta", "91234 56780", "Mehta & Sons", "Price list for steel racks", "callback", tomorrow)
            .put("next_call_note", "Wants the revised quote")
        contacts += contact("Priya Nair", "99887 76655", "Nair Interiors", "Showroom visit", "interested", null)
        calls += JSONObject().put("id", UUID.randomUUID().toString()).put("contact_id", contacts[1].getString("id"))
            .put("outcome", "callback").put("notes", "Asked for the revised quote")
            .put("called_at", Instant.now().minusSeconds(86_400).toString())
    }

    private fun contact(name: String, phone: String, company: String, enquiry: String, status: String, nextCallAt: String?) =
        JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("phone", phone).put("email", "")
            .put("company_name", company).put("enquiry", enquiry).put("status", status)
            .put("next_call_at", nextCallAt ?: JSONObject.NULL).put("next_call_note", "")

    private fun token() = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "")

    private fun error(status: Int, message: String) = status to JSONObject().put("error", message)

    private fun notFound() = error(404, "Not found.")

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/** Starts the server on 127.0.0.1 (port: -Ddial.stub.port, 8787 by default) until it is stopped. */
fun main() {
    val server = DialStubServer(System.getProperty("dial.stub.port", "8787").toInt()).start()
    println("Dial stub server on ${server.baseUrl}; start the app with -Ddial.api.base.url=${server.baseUrl} -Ddial.update.base.url=${server.baseUrl}")
}
