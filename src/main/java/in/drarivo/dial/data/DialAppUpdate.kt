/*
 * Immutable update descriptor: version code and name, APK URL, SHA-256 text.
 */
package `in`.drarivo.dial.data

data class DialAppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
)
