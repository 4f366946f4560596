/*
 * Talks to the Dial backend over HttpURLConnection and to a fixed update host for app updates,
 * turning JSON replies into the app's data types. Sign-in calls (email code or Google) store the
 * returned session in DialTokenStore. Every workspace, contact and call method then goes through
 * authorizedRequest, which reads that session, retries once after a token refresh on HTTP 401, and
 * maps failures to DialApiException. The update path runs separately: checkForUpdate validates a
 * manifest against pinned values, and downloadUpdate, which is meant to follow it, streams the APK
 * while counting bytes and hashing it before moving it into place.
 */
package `in`.drarivo.dial.data

import `in`.drarivo.dial.BuildConfig
import `in`.drarivo.dial.auth.DialTokenStore
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own; the session lives in tokenStore, which refresh and the
 * sign-in methods overwrite and which failed refreshes clear.
 */
class DialApi(
    private val tokenStore: DialTokenStore,
) {
    /**
     * Trailing slashes are stripped because every path starts with a slash, so a base ending in
     * "/" would otherwise produce a doubled slash.
     */
    private val baseUrl = BuildConfig.DIAL_API_BASE_URL.trimEnd('/')

    /**
     * Returns null when the manifest is valid but not newer, for example current 12 and manifest
     * 12, and returns an update for manifest 13.
     */
    fun checkForUpdate(currentVersionCode: Int): DialAppUpdate? {
        val connection = URL(UPDATE_MANIFEST_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = UPDATE_TIMEOUT_MS
        connection.readTimeout = UPDATE_TIMEOUT_MS
        // With redirects off, a 3xx reply lands outside 200..299 and fails, so the manifest is
        // only ever read from the pinned host.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-cache, no-store")
        return try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw DialApiException("Update check failed (HTTP $status). Please try again.")
            }

            val manifest = connection.inputStream.bufferedReader().use {
                JSONObject(it.readText())
            }

            val packageName = manifest.optString("packageName")
            // A missing versionCode becomes -1, which the validity check below rejects.
            val versionCode = manifest.optInt("versionCode", -1)
            val versionName = manifest.optString("versionName").trim()
            val apkUrl = manifest.optString("apkUrl").trim()
            // Lowercasing lets an uppercase hex digest in the manifest still match SHA256_PATTERN
            // and the lowercase digest computed in downloadUpdate.
            val sha256 = manifest.optString("sha256").trim().lowercase(Locale.ROOT)

            // Only accept a manifest for this app that points at the pinned download location.
            if (
                packageName != EXPECTED_PACKAGE ||
                versionCode <= 0 ||
                versionName.isBlank() ||
                apkUrl != UPDATE_APK_URL ||
                !sha256.matches(SHA256_PATTERN)
            ) {
                throw DialApiException("The update information from dial.example is invalid. Please try again later.")
            }
            if (versionCode <= currentVersionCode) return null
            DialAppUpdate(versionCode, versionName, apkUrl, sha256)
        } catch (error: DialApiException) {
            throw error
        } catch (error: Exception) {
            throw DialApiException("Dial could not check for updates. Check your internet connection and try again.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Re-checks the update's fields because the caller may pass a DialAppUpdate built anywhere,
     * and only the pinned APK URL is ever fetched.
     */
    fun downloadUpdate(update: DialAppUpdate, destination: File): File {
        if (update.apkUrl != UPDATE_APK_URL || update.versionCode <= 0 || !update.sha256.matches(SHA256_PATTERN)) {
            throw DialApiException("This Dial update could not be verified.")
        }
        destination.parentFile?.mkdirs()
        // Writing to a ".part" sibling keeps a half-downloaded file from ever appearing under the
        // destination name.
        val temporaryFile = File(destination.parentFile, "${destination.name}.part")
        val connection = URL(UPDATE_APK_URL).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = UPDATE_TIMEOUT_MS
        connection.readTimeout = UPDATE_TIMEOUT_MS
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Cache-Control", "no-cache, no-store")
        return try {
            val status = connection.responseCode
            if (status !in 200..299) {
                throw DialApiException("Dial could not download the update (HTTP $status). Please try again.")
            }
            // contentLengthLong is -1 when the server sends no length, so this early check passes
            // in that case and the per-chunk count below enforces the limit.
            if (connection.contentLengthLong > MAX_UPDATE_BYTES) {
                throw DialApiException("The update file is larger than expected.")
            }

            val digest = MessageDigest.getInstance("SHA-256")
            var downloadedBytes = 0L
            connection.inputStream.use { input ->
                temporaryFile.outputStream().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        downloadedBytes += read
                        // Counting while streaming stops an oversized or lying response before
                        // more than MAX_UPDATE_BYTES reach disk.
                        if (downloadedBytes > MAX_UPDATE_BYTES) {
                            throw DialApiException("The update file is larger than expected.")
                        }
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (downloadedBytes == 0L) {
                throw DialApiException("The downloaded update was empty. Please try again.")
            }
            // Each byte is masked to 0..255 and padded to two hex digits, so byte -1 becomes "ff"
            // and byte 10 becomes "0a", giving 64 lowercase characters.
            val actualSha256 = digest.digest().joinToString("") {
                (it.toInt() and 0xFF).toString(16).padStart(2, '0')
            }
            // Constant-time comparison of the hex digests.
            if (!MessageDigest.isEqual(actualSha256.toByteArray(), update.sha256.toByteArray())) {
                throw DialApiException("The downloaded update did not pass its security check. Please try again.")
            }
            // An existing destination is deleted first because renameTo may fail when the target
            // already exists.
            if (destination.exists() && !destination.delete()) {
                throw DialApiException("Dial could not prepare the update file.")
            }
            if (!temporaryFile.renameTo(destination)) {
                throw DialApiException("Dial could not save the update file.")
            }
            destination
        } catch (error: DialApiException) {
            throw error
        } catch (error: Exception) {
            throw DialApiException("Dial could not download the update. Check your internet connection and try again.")
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete only
            // removes leftovers from failed or rejected downloads.
            temporaryFile.delete()
            connection.disconnect()
        }
    }

    /**
     * Needs no access token; the server's message is returned when present, otherwise a fixed
     * prompt.
     */
    fun sendCode(email: String): String {
        val response = request(
            method = "POST",
            path = "/api/dial/mobile-auth/send-code",
            body = JSONObject().put("email", email.trim()),
            accessToken = null,
        )
        return response.body.optString("message", "Check your email for the sign-in code.")
    }

    /**
     * On success the session is written to the token store before returning, so later authorized
     * calls can use it.
     */
    fun verifyCode(email: String, code: String): DialSession {
        val response = request(
            method = "POST",
            path = "/api/dial/mobile-auth/verify-code",
            body = JSONObject().put("email", email.trim()).put("code", code.trim()),
            accessToken = null,
        )
        // Both a missing session object and blank tokens are treated as failure; nothing is stored
        // in either case.
        val sessionJson = response.body.optJSONObject("session")
            ?: throw DialApiException("The sign-in session could not be created.")
        val user = response.body.optJSONObject("user")
        val session = DialSession(
            accessToken = sessionJson.optString("accessToken"),
            refreshToken = sessionJson.optString("refreshToken"),
            expiresAt = sessionJson.optLong("expiresAt").takeIf { it > 0 },
            email = user?.optString("email").orEmpty().ifBlank { email.trim() },
            displayName = user?.optString("displayName").orEmpty().ifBlank {
                email.substringBefore('@')
            },
        )
        if (session.accessToken.isBlank() || session.refreshToken.isBlank()) {
            throw DialApiException("The sign-in session could not be created.")
        }
        tokenStore.write(session)
        return session
    }

    /**
     * Unlike verifyCode there is no input email to fall back on, so a blank email from the server
     * also fails the sign-in.
     */
    fun signInWithGoogle(idToken: String, nonce: String): DialSession {
        val response = request(
            method = "POST",
            path = "/api/dial/mobile-auth/google",
            body = JSONObject()
                .put("idToken", idToken)
                .put("nonce", nonce),
            accessToken = null,
        )
        val sessionJson = response.body.optJSONObject("session")
            ?: throw DialApiException("The Google sign-in session could not be created.")
        val user = response.body.optJSONObject("user")
        val session = DialSession(
            accessToken = sessionJson.optString("accessToken"),
            refreshToken = sessionJson.optString("refreshToken"),
            expiresAt = sessionJson.optLong("expiresAt").takeIf { it > 0 },
            email = user?.optString("email").orEmpty(),
            displayName = user?.optString("displayName").orEmpty().ifBlank {
                user?.optString("email").orEmpty().substringBefore('@')
            },
        )
        if (session.accessToken.isBlank() || session.refreshToken.isBlank() || session.email.isBlank()) {
            throw DialApiException("The Google sign-in session could not be created.")
        }
        tokenStore.write(session)
        return session
    }

    fun getWorkspace(): DialSnapshot {
        val data = authorizedRequest("GET", "/api/dial/workspace", null)
        // Missing workspace or member objects become empty objects, so their names default to
        // "Dial" and ids to empty strings.
        val workspace = data.optJSONObject("workspace") ?: JSONObject()
        val member = data.optJSONObject("member") ?: JSONObject()
        return DialSnapshot(
            workspaceName = workspace.optString("name", "Dial"),
            memberName = member.optString("display_name", "Dial"),
            memberEmail = member.optString("email"),
            memberId = member.optString("id"),
            contacts = objects(data.optJSONArray("contacts")).map(::parseContact),
            calls = objects(data.optJSONArray("calls")).map(::parseCall),
        )
    }

    /**
     * Name and phone are cut to 160 and 32 characters before sending.
     */
    fun createContact(name: String, phone: String): DialContact {
        val data = authorizedRequest(
            method = "POST",
            path = "/api/dial/contacts",
            body = JSONObject()
                .put("name", name.take(160))
                .put("phone", phone.take(32))
                .put("source", "outbound_call"),
        )
        return parseContact(
            data.optJSONObject("contact")
                ?: throw DialApiException("The new customer could not be saved."),
        )
    }

    fun logCall(
        contact: DialContact,
        outcome: String,
        callbackAt: String? = null,
        notes: String = "",
        durationSeconds: Int? = null,
        calledAt: String? = null,
    ) {
        // The same notes are sent twice: up to 4000 characters as the call notes and up to 500 as
        // the next-call note.
        authorizedRequest(
            method = "POST",
            path = "/api/dial/calls",
            body = JSONObject()
                .put("contactId", contact.id)
                .put("outcome", outcome)
                .put("notes", notes.take(4000))
                .put("durationSeconds", durationSeconds ?: JSONObject.NULL)
                .put("nextCallAt", callbackAt ?: JSONObject.NULL)
                .put("nextCallNote", notes.take(500))
                .put("clearCallback", outcome != "callback")
                .put("calledAt", calledAt ?: Instant.now().toString())
        )
    }

    /**
     * Sends at most the first 1000 characters of the transcript; optional selections are added
     * only when non-null, so absent ones are left out of the body rather than sent as null.
     */
    fun classifyPostCallNote(
        contact: DialContact,
        transcript: String,
        selectedOutcome: String? = null,
        selectedCallbackAt: String? = null,
    ): DialCallAssistantSuggestion {
        val data = authorizedRequest(
            method = "POST",
            path = "/api/dial/call-assistant",
            body = JSONObject()
                .put("contactId", contact.id)
                .put("transcript", transcript.take(1000))
                .apply {
                    selectedOutcome?.let { put("selectedOutcome", it) }
                    selectedCallbackAt?.let { put("selectedCallbackAt", it) }
                },
        )
        val suggestion = data.optJSONObject("suggestion")
            ?: throw DialApiException("The AI could not read this voice note. Choose the result manually.")
        return DialCallAssistantSuggestion(
            outcome = suggestion.optString("outcome", "needs_review"),
            confidence = suggestion.optDouble("confidence", 0.0),
            callbackAt = suggestion.optString("callbackAt").takeUnless { it.isBlank() || it == "null" },
            messageDraft = suggestion.optString("messageDraft").take(420),
            summary = suggestion.optString("summary").take(180),
            requiresReview = suggestion.optBoolean("requiresReview", true),
        )
    }

    /**
     * The status follows callbackAt: null means "no_callback", any value means "callback".
     */
    fun updateCallback(contact: DialContact, callbackAt: String?) {
        authorizedRequest(
            method = "PATCH",
            path = "/api/dial/contacts/${contact.id}",
            body = JSONObject()
                .put("status", if (callbackAt == null) "no_callback" else "callback")
                .put("nextCallAt", callbackAt ?: JSONObject.NULL),
        )
    }

    /**
     * Unlike updateCallback with null, this also clears the next-call note.
     */
    fun clearCallback(contact: DialContact) {
        authorizedRequest(
            method = "PATCH",
            path = "/api/dial/contacts/${contact.id}",
            body = JSONObject()
                .put("status", "no_callback")
                .put("nextCallAt", JSONObject.NULL)
                .put("nextCallNote", JSONObject.NULL),
        )
    }

    /**
     * Fails with a 401 DialApiException before any network call when no session is stored.
     */
    private fun authorizedRequest(
        method: String,
        path: String,
        body: JSONObject?,
    ): JSONObject {
        val session = tokenStore.read()
            ?: throw DialApiException("Sign in to Dial to continue.", 401)
        // allowError keeps request from throwing, so a 401 can be handled here instead of
        // surfacing immediately.
        val first = request(method, path, body, session.accessToken, allowError = true)
        if (first.status != 401) {
            if (first.status !in 200..299) throw apiException(first.status, first.body)
            return first.body
        }

        // The access token was rejected: refresh it once and retry.
        val refreshed = refresh(session)
        // The retry happens only once; a second 401 or any other error is thrown through
        // apiException.
        val retry = request(method, path, body, refreshed.accessToken, allowError = true)
        if (retry.status !in 200..299) throw apiException(retry.status, retry.body)
        return retry.body
    }

    /**
     * Used only by authorizedRequest after a 401; copy keeps the stored email and display name and
     * replaces only the token fields.
     */
    private fun refresh(current: DialSession): DialSession {
        val response = request(
            method = "POST",
            path = "/api/dial/mobile-auth/refresh",
            body = JSONObject().put("refreshToken", current.refreshToken),
            accessToken = null,
            allowError = true,
        )
        if (response.status !in 200..299) {
            // A rejected refresh clears the stored session, so the next authorized call reports
            // that sign-in is needed.
            tokenStore.clear()
            throw apiException(response.status, response.body)
        }
        val sessionJson = response.body.optJSONObject("session")
            ?: run {
                tokenStore.clear()
                throw DialApiException("Your session expired. Sign in again.", 401)
            }
        return current.copy(
            accessToken = sessionJson.optString("accessToken"),
            refreshToken = sessionJson.optString("refreshToken"),
            expiresAt = sessionJson.optLong("expiresAt").takeIf { it > 0 },
        ).also(tokenStore::write)
    }

    /**
     * Opens a fresh connection per call and always disconnects it, whatever the outcome.
     */
    private fun request(
        method: String,
        path: String,
        body: JSONObject?,
        accessToken: String?,
        allowError: Boolean = false,
    ): ApiResponse {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (body != null) connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (!accessToken.isNullOrBlank()) {
                connection.setRequestProperty("Authorization", "Bearer $accessToken")
            }

            connection.doInput = true
            if (body != null) {
                connection.doOutput = true
                // toByteArray encodes as UTF-8, matching the charset declared in Content-Type.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = connection.responseCode
            // On error statuses the body comes from errorStream, which can be null, giving an
            // empty text and then an empty object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val responseText = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A missing or malformed body is treated as an empty object.
            val responseBody = runCatching { JSONObject(responseText) }.getOrElse { JSONObject() }
            // Callers that pass allowError get every status back in ApiResponse and decide
            // themselves.
            if (!allowError && status !in 200..299) throw apiException(status, responseBody)
            return ApiResponse(status, responseBody)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A non-blank "error" field from the server wins; otherwise the status picks the text, so 429
     * with an empty error gives the rate-limit message.
     */
    private fun apiException(status: Int, body: JSONObject): DialApiException {
        val message = when (status) {
            401 -> "Your session expired. Sign in again."
            403 -> "You no longer have access to this Dial team."
            429 -> "Too many requests. Wait a little and try again."
            else -> "Dial could not complete that request. Please try again."
        }
        return DialApiException(body.optString("error", message).ifBlank { message }, status)
    }

    /**
     * Missing name and status default to "Customer" and "new"; a null or blank next_call_at means
     * no callback.
     */
    private fun parseContact(value: JSONObject): DialContact = DialContact(
        id = value.optString("id"),
        name = value.optString("name", "Customer"),
        phone = value.optString("phone"),
        email = value.optString("email"),
        company = value.optString("company_name"),
        enquiry = value.optString("enquiry"),
        status = value.optString("status", "new"),
        callbackAt = value.optString("next_call_at").takeUnless { it.isBlank() || it == "null" },
        callbackNote = value.optString("next_call_note"),
    )

    private fun parseCall(value: JSONObject): DialCall = DialCall(
        id = value.optString("id"),
        contactId = value.optString("contact_id"),
        outcome = value.optString("outcome"),
        notes = value.optString("notes"),
        calledAt = value.optString("called_at"),
    )

    /**
     * A null array yields an empty list, and entries that are not objects are dropped.
     */
    private fun objects(array: JSONArray?): List<JSONObject> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                array.optJSONObject(index)?.let(::add)
            }
        }
    }

    /**
     * Pairs the HTTP status with the parsed body, which is never null.
     */
    private data class ApiResponse(val status: Int, val body: JSONObject)

    companion object {
        /**
         * Backend calls wait up to 12 seconds to connect and 18 seconds to read; both update
         * requests use 20 seconds for each.
         */
        private const val CONNECT_TIMEOUT_MS = 12_000
        private const val READ_TIMEOUT_MS = 18_000
        private const val UPDATE_TIMEOUT_MS = 20_000
        // The JVM system property dial.update.base.url points a run at another update host.
        private val UPDATE_BASE_URL = System.getProperty("dial.update.base.url", "https://dial.example")
        private val UPDATE_MANIFEST_URL = "$UPDATE_BASE_URL/downloads/Dial.json"
        private val UPDATE_APK_URL = "$UPDATE_BASE_URL/downloads/Dial.apk"
        private const val EXPECTED_PACKAGE = "in.drarivo.dial"
        /**
         * Shifting 100 left by 20 gives 104,857,600 bytes, the cap on an update download.
         */
        private const val MAX_UPDATE_BYTES = 100L shl 20
        /**
         * Only 64 lowercase hex characters match, which is the textual form of a SHA-256 digest.
         */
        private val SHA256_PATTERN = Regex("[0-9a-f]{64}")
    }
}
