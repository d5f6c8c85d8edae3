/*
 * Checks ScheduleResolver.resolve on Monday blocks at given minutes of the day.
 */
package id.roomx.panel.domain

import org.junit.Assert.assertEquals
import org.junit.Test

/** ScheduleResolver: which block holds the room at a minute of the day. */
class ScheduleResolverTest {
    private val monday = 1
    private fun block(start: String, end: String, title: String, kind: Kind = Kind.CLASS, day: Int = monday) =
        ScheduleBlock(day, start, end, title, kind)

    @Test
    fun resolvesTheFirstBlockHoldingTheMinuteWithTheEndExclusive() {
        val math = block("09:00", "10:30", "Matematika")
        // Wrong day, an unparsable start and an end of 24:00 all fail to hold the room at 10:00.
        val skipped = listOf(block("09:00", "10:30", "Minggu", day = 0), block("9.00", "10:30", "Rusak"), block("09:00", "24:00", "Tengah malam"))
        assertEquals(RoomStatus.Available, ScheduleResolver.resolve(skipped, monday, 600))
        // Minute 600 is 10:00; math ends at 630, leaving 30 minutes.
        assertEquals(RoomStatus.InUse(math, 30), ScheduleResolver.resolve(skipped + math, monday, 600))
        // The end is exclusive, so at 10:30 the room is free.
        assertEquals(RoomStatus.Available, ScheduleResolver.resolve(listOf(math), monday, 630))

        val exam = block("10:00", "12:00", "UTS Kimia", Kind.EXAM)
        // At 10:10 both hold the room: the first listed wins.
        assertEquals(RoomStatus.Exam(exam, 110), ScheduleResolver.resolve(listOf(exam, math), monday, 610))
        assertEquals(RoomStatus.InUse(math, 20), ScheduleResolver.resolve(listOf(math, exam), monday, 610))
    }
}
