/*
 * Finds the block active at a given weekday and minute and maps it to a RoomStatus, reading HH:MM
 * via JakartaTime.toMinutes.
 */
package id.roomx.panel.domain

object ScheduleResolver {
    /** Resolve what's happening right now ([nowMin] minutes since midnight) given the
     *  full day-schedule list and today's day-of-week. */
    fun resolve(blocks: List<ScheduleBlock>, today: Int, nowMin: Int): RoomStatus {
        // First match in list order wins; end is exclusive, so 08:00–09:30 covers minutes 480 to
        // 569.
        val current = blocks.firstOrNull { block ->
            if (block.dayOfWeek != today) return@firstOrNull false
            val start = JakartaTime.toMinutes(block.start) ?: return@firstOrNull false
            val end = JakartaTime.toMinutes(block.end) ?: return@firstOrNull false
            start <= nowMin && nowMin < end
        } ?: return RoomStatus.Available

        val end = JakartaTime.toMinutes(current.end) ?: return RoomStatus.Available
        // Always at least 1, e.g. end 570 and now 500 give 70.
        val minutesLeft = end - nowMin

        return if (current.kind == Kind.EXAM) {
            RoomStatus.Exam(current, minutesLeft)
        } else {
            RoomStatus.InUse(current, minutesLeft)
        }
    }
}
