/*
 * Outcome of resolving the schedule: free, or occupied by a block with minutes remaining.
 */
package id.roomx.panel.domain

sealed interface RoomStatus {
    data object Available : RoomStatus
    data class InUse(val block: ScheduleBlock, val minutesLeft: Int) : RoomStatus
    data class Exam(val block: ScheduleBlock, val minutesLeft: Int) : RoomStatus
}
