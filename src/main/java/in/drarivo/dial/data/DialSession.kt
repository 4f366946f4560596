/*
 * Bundles access and refresh tokens, a nullable expiry, an email and a display name.
 */
package `in`.drarivo.dial.data

data class DialSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val email: String,
    val displayName: String,
)
