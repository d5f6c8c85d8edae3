/*
 * Feeds the panel without a network: stream() emits six room states in a fixed order in an endless
 * loop, holding each for a set time, while reportFault and availability return canned answers
 * after short pauses. The schedules are passed through anchorToNow again on every pass of the
 * loop, so each cycle rebuilds them. One full cycle lasts 5 × 8000 + 16000 = 56000 ms.
 */
package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Offline data source that cycles through the room states (available,
 * in use, exam, holiday, event, signage). Runs entirely on-device.
 *
 * All schedules are anchored to the current time at emit time.
 */
class FakePanelRepository(
    private val room: RoomInfo = DEMO_ROOM,
) : PanelRepository {

    private companion object {
        /**
         * Hold time for each of the five non-signage states.
         */
        const val DWELL_MS = 8000L
        const val SIGNAGE_DWELL_MS = 16000L
    }

    /** Endless cycle; each state stays for [DWELL_MS], signage for [SIGNAGE_DWELL_MS]. */
    override fun stream(): Flow<PanelUiState> = flow {
        // The loop has no exit, so collection never completes on its own; it ends only when the
        // collector is cancelled at one of the delay calls. Because the flow is cold, each
        // collector runs its own loop, starting at Available.
        while (true) {
            // AVAILABLE
            val avail = anchorToNow(availableSchedule())
            emit(PanelUiState.Available(
                room,
                Freshness.LIVE,
                "Kosong sekarang · 12 menit lagi ada kelas",
                nextFromRows(avail, JakartaTime.nowMinutes()),
                avail,
                12,
                "Pekan Sains SKA",
                true,
            ))
            delay(DWELL_MS)

            // IN_USE
            val sched = anchorToNow(demoSchedule())
            // If no row is flagged current, the first row is used; first() throws if
            // demoSchedule() yields an empty list.
            val cur = sched.firstOrNull { it.current } ?: sched.first()
            // When the chosen row has no end time, "—" is shown in its place.
            emit(PanelUiState.InUse(
                room,
                Freshness.LIVE,
                cur.endTime ?: "—",
                Attendance(28, 30, 2, 1),
                sched,
                26,
            ))
            delay(DWELL_MS)

            // EXAM
            val examSched = anchorToNow(examSchedule())
            // Picks the current exam row the same way; the session time and end time from that row
            // fill both the header and the exam time range below.
            val sess = examSched.firstOrNull { it.current } ?: examSched.first()
            emit(PanelUiState.Exam(
                room,
                Freshness.LIVE,
                sess.time,
                "Ujian Akhir Semester · sesi berlangsung",
                ExamInfo(
                    "Kimia · Kelas 8B",
                    "Kertas 1 — Teori",
                    "${sess.time}–${sess.endTime}",
                    JakartaTime.dateLabel(),
                    "Mr. Tan & Ms. Sari · 30 peserta",
                ),
                listOf(
                    SeatEntry("12", "Budi S.", true),
                    SeatEntry("07", "Siti R.", true),
                    SeatEntry("23", "Andi P.", true),
                    SeatEntry("15", "Dewi M.", true),
                    SeatEntry("04", "Rizki W.", false),
                ),
                examSched,
            ))
            delay(DWELL_MS)

            // HOLIDAY
            emit(PanelUiState.Holiday(
                room,
                Freshness.LIVE,
                HolidayInfo("Libur Idul Adha", "2026-07-12"),
                emptyList(),
            ))
            // Holiday carries a fixed label and date with an empty schedule.
            delay(DWELL_MS)

            // EVENT
            emit(PanelUiState.Event(
                room,
                Freshness.LIVE,
                EventInfo(
                    "Pameran Sains SKA",
                    JakartaTime.now().plusHours(4)
                        .toInstant().toString(),
                    "building",
                    true,
                ),
                anchorToNow(availableSchedule()),
            ))
            delay(DWELL_MS)

            // SIGNAGE — longer dwell
            emit(PanelUiState.Signage(
                room,
                Freshness.LIVE,
                demoSlides(),
                listOf(
                    "⚠ Dalam 10 mnt · Pergantian sesi",
                    "13:00 · Kelas 9C — Fisika",
                ),
            ))
            // Signage holds for 16000 ms, twice the other states, before the loop returns to
            // Available.
            delay(SIGNAGE_DWELL_MS)
        }
    }

    /**
     * Category, note and idempotencyKey are ignored; the result depends only on whether a photo
     * was given.
     */
    override suspend fun reportFault(
        category: FaultCategory,
        note: String?,
        photoJpeg: ByteArray?,
        idempotencyKey: String?,
    ): FaultResult {
        delay(600) // simulate network latency
        // Always succeeds offline; a non-null photo counts as attached.
        return FaultResult.Ok(photoJpeg != null)
    }

    /** Canned room availability list. */
    override suspend fun availability(): List<RoomAvailability> {
        delay(500)
        // A new four-entry list in a fixed order is built on every call.
        return listOf(
            RoomAvailability("r2", "Aula", "Gedung A", "1", 200, "aula",
                "available", null),
            RoomAvailability("r6", "R. Diskusi 3-02", "Gedung A", "3", 12,
                "discussion", "available", 55),
            RoomAvailability("r7", "Lab Komputer 1", "Gedung B", "2", 32,
                "lab", "soon", 12),
            RoomAvailability("r3", "Kelas 8B", "Gedung B", "2", 30,
                "class", "inuse", 40),
        )
    }
}
