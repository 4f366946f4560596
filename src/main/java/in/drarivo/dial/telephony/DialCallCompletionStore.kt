/*
 * Keeps a small queue of finished calls, oldest first, as one JSON array string in private
 * SharedPreferences. record appends to the queue, peek reads the oldest entry, and acknowledge or
 * clear remove entries and cancel the follow-up notification. Each public read-modify-write runs
 * under one in-process lock, so concurrent callers in the app do not interleave their loads and
 * saves. read turns missing or unparsable data into an empty array, and the next write then
 * replaces it.
 */
package `in`.drarivo.dial.telephony

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object DialCallCompletionStore {
  const val FOLLOW_UP_NOTIFICATION_ID = 3402
  /**
   * Cap on stored entries. record drops the oldest entries beyond this, so the 21st call evicts
   * index 0.
   */
  private const val MAX_PENDING_CALLS = 20
  private const val PENDING_CALLS = "pending_calls"
  private const val PREFERENCES = "dial_completed_calls"
  private val lock = Any()

  /**
   * Builds a completion with a fresh random UUID as its id and raises a negative duration to 0, so
   * -5 becomes 0.
   */
  fun create(phoneNumber: String, direction: String, durationSeconds: Int, calledAt: String): DialCallCompletion {
    return DialCallCompletion(
      id = UUID.randomUUID().toString(),
      phoneNumber = phoneNumber,
      direction = direction,
      durationSeconds = durationSeconds.coerceAtLeast(0),
      calledAt = calledAt
    )
  }

  fun record(context: Context, completion: DialCallCompletion) {
    synchronized(lock) {
      val calls = read(context)
      for (index in 0 until calls.length()) {
        // A completion whose id is already queued is ignored, so recording the same object twice
        // keeps one entry.
        if (calls.optJSONObject(index)?.optString("id") == completion.id) return
      }
      calls.put(completion.toJson())
      while (calls.length() > MAX_PENDING_CALLS) {
        calls.remove(0)
      }
      preferences(context).edit().putString(PENDING_CALLS, calls.toString()).apply()
    }
  }

  fun peek(context: Context): DialCallCompletion? {
    synchronized(lock) {
      // Only index 0, the oldest entry, is parsed. The result is null if the queue is empty or
      // that entry has a blank id, number or time.
      return read(context).optJSONObject(0)?.toCompletion()
    }
  }

  fun acknowledge(context: Context, id: String) {
    synchronized(lock) {
      val calls = read(context)
      val retained = JSONArray()
      for (index in 0 until calls.length()) {
        val call = calls.optJSONObject(index) ?: continue
        if (call.optString("id") != id) retained.put(call)
      }
      preferences(context).edit().putString(PENDING_CALLS, retained.toString()).apply()
      // The notification is cancelled whether or not any entry matched the id. Entries that are
      // not objects are dropped from the rewritten array.
      cancelFollowUpNotification(context)
    }
  }

  fun clear(context: Context) {
    synchronized(lock) {
      preferences(context).edit().remove(PENDING_CALLS).apply()
      cancelFollowUpNotification(context)
    }
  }

  fun cancelFollowUpNotification(context: Context) {
    context.getSystemService(NotificationManager::class.java).cancel(FOLLOW_UP_NOTIFICATION_ID)
  }

  private fun preferences(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  private fun read(context: Context): JSONArray {
    return runCatching {
      JSONArray(preferences(context).getString(PENDING_CALLS, "[]"))
    }.getOrElse { JSONArray() }
  }

  private fun DialCallCompletion.toJson(): JSONObject {
    return JSONObject()
      .put("id", id)
      .put("phoneNumber", phoneNumber)
      .put("direction", direction)
      .put("durationSeconds", durationSeconds)
      .put("calledAt", calledAt)
  }

  private fun JSONObject.toCompletion(): DialCallCompletion? {
    val completion = DialCallCompletion(
      id = optString("id"),
      phoneNumber = optString("phoneNumber"),
      direction = optString("direction", "outgoing"),
      durationSeconds = optInt("durationSeconds").coerceAtLeast(0),
      calledAt = optString("calledAt")
    )
    return completion.takeIf {
      it.id.isNotBlank() && it.phoneNumber.isNotBlank() && it.calledAt.isNotBlank()
    }
  }
}
