/*
 * Checks parsePostCallPhrase, which turns a note about a call into an outcome and an optional
 * callback time, given as an ISO instant string. Expected times are built in the JVM's default
 * zone, the same zone the helper converts into.
 */
package `in`.drarivo.dial.callback

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CallbackTimeParserTest {
    private val zone = ZoneId.systemDefault()

    /**
     * Throws if the phrase gives no result or no callback time.
     */
    private fun at(phrase: String): ZonedDateTime = Instant.parse(parsePostCallPhrase(phrase)!!.callbackAt).atZone(zone)

    @Test
    fun negativesWinOverThePositivesTheyContain() {
        assertEquals("not_interested", parsePostCallPhrase("Customer is not interested")?.outcome)
        assertEquals("no_callback", parsePostCallPhrase("No callback needed, order placed elsewhere")?.outcome)
        assertEquals("do_not_call", parsePostCallPhrase("Please do not call again")?.outcome)
        assertEquals("interested", parsePostCallPhrase("Haan, interested")?.outcome)
        assertNull(parsePostCallPhrase("hello there"))
    }

    @Test
    fun tomorrowAndKalSetTheNextDay() {
        val tomorrow = LocalDate.now(zone).plusDays(1)
        assertEquals(ZonedDateTime.of(tomorrow, LocalTime.of(10, 0), zone), at("Interested, call tomorrow at 10"))
        // With no meridiem, the 4 stays 04:00, and the outcome is callback.
        val kal = parsePostCallPhrase("kal 4 baje phone karna")!!
        assertEquals("callback", kal.outcome)
        assertEquals(ZonedDateTime.of(tomorrow, LocalTime.of(4, 0), zone), Instant.parse(kal.callbackAt).atZone(zone))
    }

    @Test
    fun meridiemsSetTheHour() {
        // Only the local time is compared, so these hold whichever day the parser chooses.
        assertEquals(LocalTime.of(16, 30), at("call at 4:30 p.m.").toLocalTime())
        assertEquals(LocalTime.of(0, 0), at("call at 12 am").toLocalTime())
        assertEquals(LocalTime.of(7, 0), at("7 baje").toLocalTime())
        assertEquals(LocalTime.of(16, 30), at("call tomorrow at 4.30 pm").toLocalTime())
    }

    @Test
    fun numbersAfterTheTimeAreNotTheTime() {
        // Amounts, phone numbers and quantities after the time leave the hour at 17:00.
        assertEquals(LocalTime.of(17, 0), at("call at 5 pm, order of 25000").toLocalTime())
        assertEquals(LocalTime.of(17, 0), at("call at 5 pm on 98450 12345").toLocalTime())
        assertEquals(LocalTime.of(17, 0), at("call at 5 pm about 2 units").toLocalTime())
    }

    @Test
    fun aTimeAlreadyPastMovesToTheNextDay() {
        // Midnight today has passed by the time the test runs, so the callback lands at midnight
        // tomorrow, and the outcome stays busy.
        assertEquals(ZonedDateTime.of(LocalDate.now(zone).plusDays(1), LocalTime.MIDNIGHT, zone), at("busy, call at 0:00"))
        assertEquals("busy", parsePostCallPhrase("busy, call at 0:00")?.outcome)
    }
}
