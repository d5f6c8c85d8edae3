/*
 * Defines what the panel asks of its data source and supplies the fixed demo content.
 * PanelRepository streams ready-to-draw PanelUiState values, and gives default answers for
 * availability and fault reports. The demo helpers build one sample room, three schedule scenarios
 * and a set of signage slides. anchorToNow shifts a scenario's clock times so that its current row
 * is already in progress at the present Jakarta time.
 */
package id.roomx.panel.data

import id.roomx.panel.domain.JakartaTime
import kotlinx.coroutines.flow.Flow

/**
 * Implementations only have to provide stream(). Callers then get null from availability() and
 * FaultResult.Failed from reportFault(), and must read these as "no data" and "not sent".
 */
interface PanelRepository {
    /** Aliran state panel siap-gambar, diemisikan ulang tiap ada perubahan. */
    fun stream(): Flow<PanelUiState>

    /** Ketersediaan ruang; default `null` = tak bisa memberi data. */
    suspend fun availability(): List<RoomAvailability>? = null

    /** Melaporkan kerusakan; implementasi default selalu [FaultResult.Failed]. */
    suspend fun reportFault(
        @Suppress("UNUSED_PARAMETER") category: FaultCategory,
        @Suppress("UNUSED_PARAMETER") note: String? = null,
        @Suppress("UNUSED_PARAMETER") photoJpeg: ByteArray? = null,
        @Suppress("UNUSED_PARAMETER") idempotencyKey: String? = null,
    ): FaultResult = FaultResult.Failed
}

/**
 * Sample room to pair with the demo schedules. The building name is repeated inside meta, so a
 * change to one must be made to the other by hand.
 */
internal val DEMO_ROOM = RoomInfo(
    id = "r1",
    name = "Lab Sains",
    building = "Gedung A",
    meta = "Gedung A · Lt. 2 · 24 meja · mikroskop",
    bookingUrl = "https://rooms.example",
)

/** Jadwal demo hari biasa; baris SEKARANG dipakai [anchorToNow] sebagai jangkar. */
internal fun demoSchedule(): List<ScheduleRow> = listOf(
    ScheduleRow("06:30", "Briefing Guru", "Ruang guru", "SELESAI", RowKind.CLASS, false, true, "07:00"),
    ScheduleRow("07:00", "Kelas 7A · Biologi", "Ms. Maya Lestari", "SELESAI", RowKind.CLASS, false, true, "08:30"),
    ScheduleRow("08:30", "Istirahat", "Kantin lt.1", "SELESAI", RowKind.EMPTY, false, true, "09:00"),
    ScheduleRow("09:00", "Kelas 8B · Kimia", "Mr. Adi Pratama · 28/30 hadir", "SEKARANG", RowKind.CLASS, current = true, done = false, endTime = "10:30"),
    ScheduleRow("10:30", "Kosong", "bisa dibook guru", "BEBAS", RowKind.EMPTY, false, false, "11:30"),
    ScheduleRow("11:30", "Kelas 9C · Fisika", "Mr. Joko Santoso", "KELAS", RowKind.CLASS, false, false, "13:00"),
    ScheduleRow("13:00", "Kelas 7B · Kimia", "Ms. Lestari", "KELAS", RowKind.CLASS, false, false, "14:30"),
    ScheduleRow("14:30", "Sains Club", "Ekskul · Ms. Ratna", "EKSKUL", RowKind.CLUB, false, false, "16:00"),
)

/** Skenario ujian: ruang sedang dipakai ujian. */
internal fun examSchedule(): List<ScheduleRow> {
    // The current exam row runs from 09:00 to 11:00, which is 120 minutes. Half of that is 60, so
    // anchorToNow caps it and places "now" 25 minutes into the exam.
    return listOf(
        ScheduleRow("06:30", "Briefing Guru", "Ruang guru", "SELESAI", RowKind.EXAM, false, true, "07:00"),
        ScheduleRow("07:00", "Persiapan ruang ujian", "Pengawas menyiapkan denah kursi", "SELESAI", RowKind.EXAM, false, true, "08:30"),
        ScheduleRow("08:30", "Istirahat", "Kantin lt.1", "SELESAI", RowKind.EMPTY, false, true, "09:00"),
        ScheduleRow("09:00", "Ujian Akhir Semester · Kimia", "Kelas 8B · 30 peserta", "SEKARANG", RowKind.EXAM, current = true, done = false, endTime = "11:00"),
        ScheduleRow("11:00", "Pembersihan dan cek ruang", "Fasilitas", "KELAS", RowKind.CLASS, false, false, "11:30"),
        ScheduleRow("11:30", "Kelas 9C · Fisika", "Mr. Joko Santoso", "KELAS", RowKind.CLASS, false, false, "13:00"),
        ScheduleRow("13:00", "Kelas 7B · Kimia", "Ms. Lestari", "KELAS", RowKind.CLASS, false, false, "14:30"),
        ScheduleRow("14:30", "Sains Club", "Ekskul · Ms. Ratna", "EKSKUL", RowKind.CLUB, false, false, "16:00"),
    )
}

/** Skenario kosong: slot saat ini tersedia. */
internal fun availableSchedule(): List<ScheduleRow> = listOf(
    ScheduleRow("06:30", "Briefing Guru", "Ruang guru", "SELESAI", RowKind.CLASS, false, true, "07:00"),
    ScheduleRow("07:00", "Kelas 7A · Biologi", "Ms. Maya Lestari", "SELESAI", RowKind.CLASS, false, true, "08:30"),
    ScheduleRow("08:30", "Kelas 8B · Kimia", "Mr. Adi Pratama", "SELESAI", RowKind.CLASS, false, true, "09:45"),
    ScheduleRow("09:45", "Kosong", "bisa dibook guru", "TERSEDIA", RowKind.EMPTY, current = true, done = false, endTime = "10:30"),
    ScheduleRow("10:30", "Kelas 9C · Fisika", "Mr. Joko Santoso", "KELAS", RowKind.CLASS, false, false, "12:00"),
    ScheduleRow("12:00", "Kosong", "bisa dibook guru", "BEBAS", RowKind.EMPTY, false, false, "13:00"),
    ScheduleRow("13:00", "Kelas 7B · Kimia", "Ms. Lestari", "KELAS", RowKind.CLASS, false, false, "14:30"),
    ScheduleRow("14:30", "Sains Club", "Ekskul · Ms. Ratna", "EKSKUL", RowKind.CLUB, false, false, "16:00"),
)

/** "HH:mm" dari menit sejak tengah malam (dibungkus ke satu hari). */
private fun hm(min: Int): String {
    // The double modulo wraps any shifted value into 0..1439, including negative ones. For
    // example, -30 gives -30 % 1440 = -30, then +1440 = 1410, so the result is 1410. A value of
    // 1500 wraps to 60.
    val m = ((min % 1440) + 1440) % 1440
    // Zero-padded hours and minutes: 1410 becomes "23:30" and 60 becomes "01:00".
    return "%02d:%02d".format(m / 60, m % 60)
}

/**
 * Menggeser semua jam demo sehingga baris SEKARANG sudah berjalan separuh
 * durasinya (dibatasi 5–25 menit) pada jam WIB saat ini. Tanpa baris
 * SEKARANG atau bila jamnya tak terbaca, baris dikembalikan apa adanya.
 */
internal fun anchorToNow(rows: List<ScheduleRow>): List<ScheduleRow> {
    // Only the first row flagged current sets the anchor. If no row is flagged, the list comes
    // back unchanged.
    val cur = rows.firstOrNull { it.current } ?: return rows
    val curStart = JakartaTime.toMinutes(cur.time) ?: return rows
    // The span is the end time minus the start time. It falls back to 60 when endTime is missing
    // or cannot be read. For example, 09:00 to 10:30 gives 540 to 630, a span of 90.
    val span = cur.endTime?.let { JakartaTime.toMinutes(it) }?.let { it - curStart } ?: 60
    // A span of 90 gives 45, which is capped to 25. A span of 45 (09:45 to 10:30) gives 22. A zero
    // or negative span is raised to 5.
    val stayMin = (span / 2).coerceIn(5, 25)
    // With the clock at 14:00 (840), stayMin 25 and curStart 540, the shift is 275. So 09:00
    // becomes 13:35, which started 25 minutes ago.
    val shift = JakartaTime.nowMinutes() - stayMin - curStart

    // Returns null when the time is null or cannot be read, so those values are left for the
    // caller to handle.
    fun shiftTime(t: String?): String? {
        val m = t?.let { JakartaTime.toMinutes(it) } ?: return null
        return hm(m + shift)
    }

    // A start time that cannot be read is kept as it was, but an end time that cannot be read
    // becomes null. Rows shifted past midnight wrap to early clock times, so the displayed order
    // may not rise steadily.
    return rows.map { r -> r.copy(time = shiftTime(r.time) ?: r.time, endTime = shiftTime(r.endTime)) }
}

/** Slide signage demo. */
internal fun demoSlides(): List<SignageSlide> = listOf(
    SignageSlide("PENGUMUMAN", live = true, title = "Pengumuman Ujian Akhir Semester", sub = "9–17 Juni · cek jadwal lengkap di portal siswa"),
    SignageSlide("PRESTASI", live = false, title = "Juara 1 Olimpiade Sains Provinsi", sub = "Selamat kepada tim Sains Sekolah Contoh — bangga!"),
    SignageSlide("MENU KANTIN", live = false, title = "Menu Hari Ini · Nasi Ayam Geprek", sub = "Kantin lt. 1 · 09:30–13:00 · cashless"),
    SignageSlide("AGENDA", live = false, title = "Pekan Olahraga 2026", sub = "20–24 Juni · lapangan utama · daftar di wali kelas"),
)
