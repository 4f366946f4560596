package `in`.drarivo.dial.auth

import android.content.Context
import `in`.drarivo.dial.data.DialSession

/**
 * The signed-in session, kept in the app's private preferences; read gives null when no complete
 * token pair is stored.
 */
class DialTokenStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("dial_session", Context.MODE_PRIVATE)

    fun read(): DialSession? {
        val accessToken = preferences.getString("accessToken", null).orEmpty()
        val refreshToken = preferences.getString("refreshToken", null).orEmpty()
        if (accessToken.isBlank() || refreshToken.isBlank()) return null
        return DialSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            expiresAt = preferences.getLong("expiresAt", 0L).takeIf { it > 0 },
            email = preferences.getString("email", null).orEmpty(),
            displayName = preferences.getString("displayName", null).orEmpty(),
        )
    }

    fun write(session: DialSession) {
        preferences.edit()
            .putString("accessToken", session.accessToken)
            .putString("refreshToken", session.refreshToken)
            .putLong("expiresAt", session.expiresAt ?: 0L)
            .putString("email", session.email)
            .putString("displayName", session.displayName)
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
