/*
 * Converts a free-text post-call note into an outcome label and an optional callback instant. It
 * normalises the text and picks the outcome from the highest-priority keyword group. It then
 * resolves the chosen clock time to today or the next day in the device's default zone, and wraps
 * both in ParsedCallOutcome.
 */
package `in`.drarivo.dial.callback

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale

internal fun parsePostCallPhrase(rawPhrase: String): ParsedCallOutcome? {
    // Everything except letters, digits, colons and periods becomes a space, so "Call-back!" reads
    // as "call back" while "4:30" and "p.m." survive for the time pattern.
    val text = rawPhrase.lowercase(Locale.ROOT)
        .replace(Regex("[^\\p{L}\\p{N}:.]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    val doNotCall = Regex("\\b(do not call|never call|call mat kar|phone mat kar)\\b").containsMatchIn(text)
    val notInterested = Regex("\\b(not interested|no interest|interested nahi|interest nahi|nahi chahiye)\\b").containsMatchIn(text)
    val noCallback = Regex("\\b(no callback|no call back|callback not needed|no need to call|call ki zaroorat nahi|callback nahi chahiye|call back nahi chahiye|dobara call nahi|dobara call karne ki zaroorat nahi)\\b").containsMatchIn(text)
    val converted = Regex("\\b(converted|conversion|deal closed|customer bana)\\b").containsMatchIn(text)
    val noAnswer = Regex("\\b(no answer|not answered|did not answer|nahi uthaya|phone nahi uthaya)\\b").containsMatchIn(text)
    val busy = Regex("\\b(busy|line busy|vyast)\\b").containsMatchIn(text)
    val callback = Regex("\\b(callback|call back|call me|call at|call kar|phone kar|baje|tomorrow|kal|aaj|today)\\b").containsMatchIn(text)
    val interested = Regex("\\b(interested|haan|yes|ready|willing)\\b").containsMatchIn(text)
    // The first true flag wins, so this order is the priority. "not interested" also matches
    // interested and "no callback" also matches callback, but the negative groups are checked
    // first.
    var outcome = when {
        doNotCall -> "do_not_call"
        notInterested -> "not_interested"
        noCallback -> "no_callback"
        converted -> "converted"
        noAnswer -> "no_answer"
        busy -> "busy"
        callback -> "callback"
        interested -> "interested"
        else -> ""
    }
    // The last time in the text is taken, e.g. "call at 5 pm" gives hour 5 with meridiem "pm", and
    // "4.30" reads as "4:30". A number written with "at", minutes or a meridiem wins over a bare one
    // such as a quantity, and longer digit runs (amounts, phone numbers) are no time at all.
    val timeMatches = Regex("(?<!\\d)(?:\\bat\\s*)?(\\d{1,2})(?:[:.](\\d{2}))?(?!\\d)\\s*(a\\.?m\\.?|p\\.?m\\.?|am|pm|baje)?")
        .findAll(text)
        .toList()
    // For example, "call at 5 pm about 3 units" matches "at 5 pm" and a bare "3"; the bare one is
    // skipped even though it comes last.
    val timeMatch = timeMatches.lastOrNull { it.value.trim() != it.groupValues[1] } ?: timeMatches.lastOrNull()
    val callbackAt = if (timeMatch == null) {
        null
    } else {
        val hour = timeMatch.groupValues[1].toIntOrNull() ?: -1
        val minute = timeMatch.groupValues[2].toIntOrNull() ?: 0
        val meridiem = timeMatch.groupValues[3].replace(".", "")
        // A two-digit hour above 23, such as "45", leaves callbackAt null. "13 pm" passes and
        // stays 13, since only hours under 12 gain 12.
        if (hour !in 0..23 || minute !in 0..59) {
            null
        } else {
            var normalizedHour = hour
            if (meridiem == "pm" && normalizedHour < 12) normalizedHour += 12
            if (meridiem == "am" && normalizedHour == 12) normalizedHour = 0
            val zoneId = ZoneId.systemDefault()
            val tomorrow = Regex("\\b(tomorrow|kal)\\b").containsMatchIn(text)
            val today = LocalDate.now(zoneId)
            val date = if (tomorrow) today.plusDays(1) else today
            var callbackTime = LocalDateTime.of(date, LocalTime.of(normalizedHour, minute))
            // Without tomorrow or kal, a time already past rolls to the next day: at 18:00, "call
            // at 5 pm" gives 17:00 tomorrow.
            if (!tomorrow && callbackTime.atZone(zoneId).isBefore(ZonedDateTime.now(zoneId))) {
                callbackTime = LocalDateTime.of(date.plusDays(1), LocalTime.of(normalizedHour, minute))
            }
            // A valid time on its own implies a callback, but a matched label such as
            // not_interested keeps its value alongside the time.
            outcome = outcome.ifBlank { "callback" }
            // Serialised as an ISO-8601 UTC instant string ending in Z.
            callbackTime.atZone(zoneId).toInstant().toString()
        }
    }
    // Null when no keyword matched and no valid time was found.
    return if (outcome.isNotBlank()) ParsedCallOutcome(outcome, callbackAt) else null
}
