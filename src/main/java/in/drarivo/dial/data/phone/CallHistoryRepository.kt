/*
 * Reads the device call log through the application's ContentResolver, newest first, and maps each
 * row to a DeviceCallEntry. The query can be limited to rows older than a timestamp and to the
 * call types a CallFilter selects. Conditions and their bind arguments are built in matching
 * order, joined with AND, and passed as null when there are none. A missing call-log permission
 * gives an empty list rather than an exception.
 */
package `in`.drarivo.dial.data.phone

import android.content.ContentResolver
import android.content.Context
import android.provider.CallLog

class CallHistoryRepository(context: Context) {
    /**
     * The application context is taken so the repository does not keep a shorter-lived Context
     * alive.
     */
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    /**
     * To page, pass the dateMillis of a page's last entry as beforeMillis to get the next older
     * page. The test is strict, so other rows with that exact timestamp are skipped.
     */
    fun loadCalls(filter: CallFilter, beforeMillis: Long? = null, limit: Int = 100): List<DeviceCallEntry> {
        val selectionParts = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (beforeMillis != null) {
            selectionParts.add("${CallLog.Calls.DATE} < ?")
            args.add(beforeMillis.toString())
        }
        when (filter) {
            CallFilter.ALL -> Unit
            CallFilter.MISSED -> {
                selectionParts.add("${CallLog.Calls.TYPE} = ?")
                args.add(CallLog.Calls.MISSED_TYPE.toString())
            }
            CallFilter.INCOMING -> {
                // Calls answered on another device count as incoming, so each of the two
                // placeholders gets its own argument, in clause order.
                selectionParts.add("${CallLog.Calls.TYPE} IN (?, ?)")
                args.add(CallLog.Calls.INCOMING_TYPE.toString())
                args.add(CallLog.Calls.ANSWERED_EXTERNALLY_TYPE.toString())
            }
            CallFilter.OUTGOING -> {
                selectionParts.add("${CallLog.Calls.TYPE} = ?")
                args.add(CallLog.Calls.OUTGOING_TYPE.toString())
            }
        }
        val projection = arrayOf(
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.CACHED_NAME,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE,
            CallLog.Calls.DURATION,
        )
        return try {
            // The limit is clamped to 1..200 and appended to the sort order (500 becomes 200, 0
            // becomes 1). A null cursor returns an empty list.
            val cursor = resolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                selectionParts.takeIf { it.isNotEmpty() }?.joinToString(" AND "),
                args.takeIf { it.isNotEmpty() }?.toTypedArray(),
                "${CallLog.Calls.DATE} DESC LIMIT ${limit.coerceIn(1, 200)}",
            ) ?: return emptyList()
            // use closes the cursor even if reading a row throws.
            cursor.use { c ->
                val idIndex = c.getColumnIndexOrThrow(CallLog.Calls._ID)
                val numberIndex = c.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                val nameIndex = c.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)
                val typeIndex = c.getColumnIndexOrThrow(CallLog.Calls.TYPE)
                val dateIndex = c.getColumnIndexOrThrow(CallLog.Calls.DATE)
                val durationIndex = c.getColumnIndexOrThrow(CallLog.Calls.DURATION)
                buildList {
                    while (c.moveToNext()) {
                        // A null number becomes an empty string, but cachedName stays null.
                        add(
                            DeviceCallEntry(
                                id = c.getLong(idIndex),
                                number = c.getString(numberIndex).orEmpty(),
                                cachedName = c.getString(nameIndex),
                                type = c.getInt(typeIndex),
                                dateMillis = c.getLong(dateIndex),
                                durationSeconds = c.getLong(durationIndex),
                            ),
                        )
                    }
                }
            }
        } catch (_: SecurityException) {
            // Android throws SecurityException here when READ_CALL_LOG is not granted, and callers
            // simply see no calls.
            emptyList()
        }
    }
}
