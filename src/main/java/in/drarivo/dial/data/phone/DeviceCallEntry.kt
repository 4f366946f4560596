/*
 * Holds one call-log row; type keeps the raw CallLog.Calls type constant.
 */
package `in`.drarivo.dial.data.phone

data class DeviceCallEntry(
    val id: Long,
    val number: String,
    val cachedName: String?,
    val type: Int,
    val dateMillis: Long,
    val durationSeconds: Long,
)
