/*
 * Supplies the room panel's visible text in English or Indonesian. Each function takes a
 * UiLanguage and hands pick the English wording first and the Indonesian wording second, filling
 * in counts, times or names from its parameters. Most functions are fixed labels grouped by screen
 * area. A few instead translate Indonesian text produced elsewhere (freshness, free-room notes,
 * schedule chips, demo fixtures) by exact matching and return anything unrecognised unchanged. The
 * object holds no state besides one compiled Regex, so calls can come in any order. Kotlin
 * evaluates both variants on every call before pick chooses one.
 */
package id.roomx.panel.ui

import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.HolidayInfo
import id.roomx.panel.data.SchoolHours

/**
 * In-panel copy keyed by [UiLanguage]. Each entry picks the English or the Indonesian
 * variant of a short label or sentence.
 */
object PanelCopy {
    // ── Main board ───────────────────────────────────────────────────────────
    fun roomBadge(lang: UiLanguage) = pick(lang, "MULTIPURPOSE ROOM", "RUANG MULTIFUNGSI")
    fun examBadge(lang: UiLanguage) = pick(lang, "EXAM MODE", "MODE UJIAN")

    /** The live-status chip. */
    fun live(lang: UiLanguage) = pick(lang, "LIVE", "LANGSUNG")

    /** Translates the canonical freshness sources ("baru saja" / "terakhir X" / "tidak tersambung")
     *  and passes any other value through untouched. */
    fun justNow(lang: UiLanguage, source: String): String = when {
        // The comparisons are exact and case-sensitive, so "Baru saja" or a value with a trailing
        // space falls through to the else branch and is returned unchanged in both languages.
        source == "baru saja" -> pick(lang, "just now", "baru saja")
        source == "tidak tersambung" -> pick(lang, "offline", "tidak tersambung")
        // Only the prefix is translated: "terakhir 5 menit" becomes "last 5 menit" in English, and
        // the Indonesian branch returns the source whole. The test includes the trailing space, so
        // a bare "terakhir" passes through untouched.
        source.startsWith("terakhir ") ->
            pick(lang, "last " + source.removePrefix("terakhir "), source)
        else -> source
    }

    /** Chip shown when the connection has dropped, instead of "LIVE". */
    fun disconnected(lang: UiLanguage) = pick(lang, "OFFLINE", "TERPUTUS")

    // ── Today's Schedule strip ───────────────────────────────────────────────
    fun scheduleTitle(lang: UiLanguage) = pick(lang, "Today's Schedule", "Jadwal Hari Ini")
    /**
     * The count is inserted as given, with the same plural word for every value, including 0 and
     * 1.
     */
    fun sessions(lang: UiLanguage, count: Int) = pick(lang, "$count sessions", "$count sesi")

    // ── Status word + its small subtitle ─────────────────────────────────────
    // The subtitles carry the other language's word.
    fun availableWord(lang: UiLanguage) = pick(lang, "Available", "Tersedia")
    /**
     * In English the big word reads "Available" with "TERSEDIA" beneath it, and in Indonesian the
     * two swap. The in-use and exam pairs here, and the holiday and event subtitles further down,
     * follow the same crossed pattern.
     */
    fun availableSub(lang: UiLanguage) = pick(lang, "TERSEDIA", "AVAILABLE")
    fun inUseWord(lang: UiLanguage) = pick(lang, "In Use", "Terpakai")
    fun inUseSub(lang: UiLanguage) = pick(lang, "TERPAKAI", "IN USE")
    fun examWord(lang: UiLanguage) = pick(lang, "Exam", "Ujian")
    fun examSub(lang: UiLanguage) = pick(lang, "UJIAN", "EXAM")

    /** "until HH:MM". */
    fun until(lang: UiLanguage, time: String) = pick(lang, "Until $time", "Sampai $time")
    fun inProgress(lang: UiLanguage) = pick(lang, "IN PROGRESS", "SEDANG BERLANGSUNG")

    /**
     * The minute figure is inserted as given, so rounding and whether zero appears are decided by
     * the caller; the Indonesian variant abbreviates minutes as MNT.
     */
    fun soonBadge(lang: UiLanguage, minutes: Int) =
        pick(lang, "IN USE SOON · $minutes MIN", "SEGERA DIPAKAI · $minutes MNT")

    /** Inline details under the status word. */
    private val freeSoon = Regex("""Kosong sekarang · (\d+) menit lagi ada kelas""")
    /**
     * matchEntire requires the whole source to be the sentence, so any extra text around it skips
     * translation. "Kosong sekarang · 12 menit lagi ada kelas" becomes "Free now · class starts in
     * 12 minutes" in English. The captured digits are copied as text, so leading zeros survive.
     */
    fun freeNote(lang: UiLanguage, source: String): String {
        freeSoon.matchEntire(source)?.let {
            val min = it.groupValues[1]
            // This return leaves freeNote from inside the let, so the when below runs only when
            // the regex did not match; in Indonesian the original source is returned as is.
            return pick(lang, "Free now · class starts in $min minutes", source)
        }
        // Only the exact phrase "Kosong sekarang" is translated here; every other unmatched
        // source, including an empty string, is returned unchanged.
        return when (source) {
            "Kosong sekarang" -> pick(lang, "Free now", "Kosong sekarang")
            else -> source
        }
    }

    /**
     * The time text is inserted as given in both variants, with no formatting done here.
     */
    fun nextLabel(lang: UiLanguage, time: String) = pick(lang, "NEXT · $time", "BERIKUTNYA · $time")

    fun bookingTitle(lang: UiLanguage) = pick(lang, "Need this room?", "Mau pakai ruang ini?")
    /**
     * Ordinary booking hint; the holiday screen has its own variant below, and nothing in this
     * object chooses between the two.
     */
    fun bookingBody(lang: UiLanguage) =
        pick(lang, "Scan QR to book on the web (teacher account)", "Scan QR — booking via web (login akun guru)")
    // Holiday variant of the booking line.
    fun bookingBodyHoliday(lang: UiLanguage) =
        pick(lang, "Scan QR — rooms can be booked during the holiday", "Scan QR — ruang bisa dipesan saat libur")
    fun bookingTapHint(lang: UiLanguage) = pick(lang, "Tap to enlarge", "Sentuh untuk perbesar")
    fun qrCloseHint(lang: UiLanguage) = pick(lang, "Tap anywhere to close", "Sentuh di mana saja untuk menutup")

    // ── Nearest-free-room finder ─────────────────────────────────────────────
    fun findRoom(lang: UiLanguage) = pick(lang, "Find free room", "Cari ruang kosong")
    fun finderTitle(lang: UiLanguage) = pick(lang, "Find another room", "Cari ruang lain")
    fun finderBody(lang: UiLanguage) =
        pick(lang, "Scan to find and book a free room in the portal", "Scan untuk cari & pesan ruang kosong di portal")
    fun finderListSub(lang: UiLanguage) =
        pick(lang, "Nearest free rooms — tap to book", "Ruang kosong terdekat — sentuh untuk pesan")
    /**
     * These three lines cover the finder list while it loads, after a failed load, and when the
     * load returns no rooms; none of them takes an argument.
     */
    fun finderLoading(lang: UiLanguage) = pick(lang, "Finding free rooms…", "Mencari ruang kosong…")
    fun finderFailed(lang: UiLanguage) = pick(lang, "Couldn't load — try again", "Gagal memuat — coba lagi")
    fun finderEmpty(lang: UiLanguage) = pick(lang, "No free rooms right now", "Tidak ada ruang kosong saat ini")
    fun finderRoomBody(lang: UiLanguage) =
        pick(lang, "Scan to book this room in the portal", "Scan untuk pesan ruang ini di portal")

    /** Nearest-free row chips. */
    fun roomFree(lang: UiLanguage) = pick(lang, "Free now", "Kosong sekarang")
    /**
     * Both minute chips insert mins after a tilde as an approximate figure. This one reads as a
     * room that is free now and in use later; roomSoon reads as use being imminent.
     * roomSoonGeneric is the wording when no minute figure is given.
     */
    fun roomFreeUntil(lang: UiLanguage, mins: Int) =
        pick(lang, "Free · in use in ~$mins min", "Kosong · dipakai ~$mins mnt lagi")
    fun roomSoon(lang: UiLanguage, mins: Int) =
        pick(lang, "In use in ~$mins min", "Segera dipakai (~$mins mnt)")
    fun roomSoonGeneric(lang: UiLanguage) = pick(lang, "In use soon", "Segera dipakai")
    fun roomSeats(lang: UiLanguage, n: Int) = pick(lang, "$n seats", "$n kursi")
    /**
     * floor is a String, so non-numeric floor names are placed after the prefix unchanged.
     */
    fun floorLabel(lang: UiLanguage, floor: String) = pick(lang, "Fl. $floor", "Lt. $floor")
    fun reconnecting(lang: UiLanguage) = pick(lang, "Reconnecting…", "Menyambung ulang…")

    /** Screen-palette toggle labels. */
    fun appearanceLight(lang: UiLanguage) = pick(lang, "Light appearance", "Tampilan terang")
    fun appearanceDark(lang: UiLanguage) = pick(lang, "Dark appearance", "Tampilan gelap")

    // ── Fault report capture ─────────────────────────────────────────────────
    fun reportSheetTitle(lang: UiLanguage) = pick(lang, "Report an issue", "Lapor kerusakan")
    fun reportSheetSub(lang: UiLanguage) = pick(lang, "Which facility has a problem?", "Fasilitas apa yang bermasalah?")
    fun reportCancel(lang: UiLanguage) = pick(lang, "Cancel", "Batal")
    fun reportBack(lang: UiLanguage) = pick(lang, "Back", "Kembali")
    fun reportClose(lang: UiLanguage) = pick(lang, "Close", "Tutup")
    fun reportSending(lang: UiLanguage) = pick(lang, "Sending…", "Mengirim…")
    fun reportRetry(lang: UiLanguage) = pick(lang, "Try again", "Coba lagi")
    /**
     * The headline and its subtitle are separate entries so they can be laid out on different
     * lines.
     */
    fun reportOk(lang: UiLanguage) = pick(lang, "Report sent to facilities", "Laporan terkirim ke fasilitas")
    fun reportOkSub(lang: UiLanguage) = pick(lang, "The facilities team has been notified", "Tim fasilitas sudah diberi tahu")
    /** Report landed but the photo upload failed — said honestly, not as plain success. */
    fun reportOkPhotoFailed(lang: UiLanguage) =
        pick(lang, "Report sent — photo couldn't be attached", "Laporan terkirim — foto gagal dilampirkan")
    /**
     * Generic send failure. Rate limiting and an unlinked panel have their own messages below, so
     * each outcome can be worded on its own.
     */
    fun reportFailed(lang: UiLanguage) =
        pick(lang, "Couldn't send — check the connection and try again", "Gagal mengirim — cek koneksi lalu coba lagi")
    /** Rate-limited reject. */
    fun reportRateLimited(lang: UiLanguage) =
        pick(lang, "Too many reports just now — try again shortly", "Terlalu banyak laporan — coba lagi sebentar")
    fun reportNotBound(lang: UiLanguage) =
        pick(lang, "This panel isn't linked to a room — contact IT", "Panel belum tertaut ke ruang — hubungi TI")
    fun faultPhotoNotice(lang: UiLanguage) =
        pick(lang, "📷 Your photo is sent as reporter proof", "📷 Foto Anda dikirim sebagai bukti pelapor")

    /** Confirm-step line: the photo is taken when the report is sent. */
    fun faultConfirmSub(lang: UiLanguage) =
        pick(lang, "Look at the camera — your photo is taken when you send", "Lihat ke kamera — foto diambil saat Anda mengirim")
    /**
     * This line and the next give two different reasons a report goes out without a photo: the
     * camera could not be used, or the reporter-photo setting is off.
     */
    fun faultCameraUnavailable(lang: UiLanguage) =
        pick(lang, "Camera unavailable — sent without a photo", "Kamera tidak tersedia — dikirim tanpa foto")
    fun faultCameraDisabled(lang: UiLanguage) =
        pick(lang, "Reporter photo is off — sent without a photo", "Foto pelapor dimatikan — dikirim tanpa foto")
    fun faultCameraAllow(lang: UiLanguage) = pick(lang, "Allow camera", "Izinkan kamera")
    fun faultSubmit(lang: UiLanguage) = pick(lang, "Send →", "Kirim →")

    /**
     * Same wording as reportSheetTitle but a separate entry, so the entry button and the sheet
     * title can be changed independently.
     */
    fun faultReportEntry(lang: UiLanguage) = pick(lang, "Report an issue", "Lapor kerusakan")
    /**
     * These two status lines mark a fault that has already been reported and one that is being
     * handled; neither takes an argument.
     */
    fun faultAlreadyReported(lang: UiLanguage) = pick(lang, "Already reported", "Sudah dilaporkan")

    fun faultBeingHandled(lang: UiLanguage) = pick(lang, "Being handled", "Sedang ditangani")

    /** Terminal "Sent" card. */
    fun faultSentTitle(lang: UiLanguage) = pick(lang, "Sent", "Terkirim")
    fun faultSentThumbHint(lang: UiLanguage) = pick(lang, "Photo recorded with your report", "Foto direkam bersama laporan Anda")

    /** Label for each fault category. */
    fun faultCategoryLabel(lang: UiLanguage, cat: FaultCategory): String = when (cat) {
        // The when has no else branch, so Kotlin accepts it only if these seven cases cover
        // FaultCategory. Any new category must get a label here before the code compiles.
        FaultCategory.PROJECTOR -> pick(lang, "Projector", "Proyektor")
        FaultCategory.AC -> pick(lang, "Air conditioning", "AC")
        FaultCategory.ELECTRICAL -> pick(lang, "Electrical / lighting", "Listrik / lampu")
        FaultCategory.NETWORK -> pick(lang, "Network / Wi-Fi", "Jaringan / Wi-Fi")
        FaultCategory.FURNITURE -> pick(lang, "Furniture", "Meja / kursi")
        FaultCategory.CLEANLINESS -> pick(lang, "Cleanliness", "Kebersihan")
        FaultCategory.OTHER -> pick(lang, "Other", "Lainnya")
    }

    // ── Attendance strip ─────────────────────────────────────────────────────
    fun attendanceTitle(lang: UiLanguage) = pick(lang, "SESSION ATTENDANCE", "KEHADIRAN SESI INI")
    /**
     * A null absent count drops that part and its separator. absent=3, late=1 gives "3 absent · 1
     * late"; absent=null, late=2 gives "2 late". The late part is always present, even at zero.
     */
    fun attendanceSummary(lang: UiLanguage, absent: Int?, late: Int) =
        pick(lang, (absent?.let { "$it absent · " } ?: "") + "$late late",
                   (absent?.let { "$it belum hadir · " } ?: "") + "$late terlambat")
    fun insideCount(lang: UiLanguage, n: Int) = pick(lang, "$n inside", "$n di ruangan")

    // ── Holiday ──────────────────────────────────────────────────────────────
    fun holidayWord(lang: UiLanguage) = pick(lang, "Holiday", "Hari Libur")
    /**
     * Crossed like the other subtitles: English shows the Indonesian "HARI LIBUR", and Indonesian
     * shows "SCHOOL HOLIDAY".
     */
    fun holidaySub(lang: UiLanguage) = pick(lang, "HARI LIBUR", "SCHOOL HOLIDAY")
    /** The holiday flag. */
    fun holidayBadge(lang: UiLanguage) = pick(lang, "SCHOOL HOLIDAY", "LIBUR SEKOLAH")
    /** Short end date of the holiday ("Sampai 7 Jul"). */
    fun holidayUntil(lang: UiLanguage, dateLabel: String) =
        pick(lang, "Until $dateLabel", "Sampai $dateLabel")
    fun holidayNoClasses(lang: UiLanguage) = pick(lang, "No classes today", "Tidak ada kelas hari ini")
    /**
     * Empty-schedule line for an ordinary day. The holiday and event variants have their own
     * wording.
     */
    fun emptySchedule(lang: UiLanguage) =
        pick(lang, "No schedule yet today", "Belum ada jadwal hari ini")
    /**
     * With a non-null resumeAfter, its text is inserted as given into the "classes resume after"
     * sentence. With null, the generic "no classes" holiday line is returned instead.
     */
    fun holidayEmptySchedule(lang: UiLanguage, resumeAfter: String?) = resumeAfter
        ?.let { pick(lang, "Holiday — classes resume after $it", "Hari libur — kelas kembali setelah $it") }
        ?: pick(lang, "Holiday — no classes", "Hari libur — tidak ada kelas")

    // ── School event ─────────────────────────────────────────────────────────
    fun eventWord(lang: UiLanguage) = pick(lang, "Event", "Acara")
    /**
     * eventSub and eventBadge use the same two phrases: the subtitle crosses languages, while the
     * badge uses the active language.
     */
    fun eventSub(lang: UiLanguage) = pick(lang, "ACARA SEKOLAH", "SCHOOL EVENT")
    fun eventBadge(lang: UiLanguage) = pick(lang, "SCHOOL EVENT", "ACARA SEKOLAH")
    /** "EVENT · {name}". */
    fun eventBanner(lang: UiLanguage, name: String) =
        pick(lang, "EVENT · $name", "ACARA · $name")
    /**
     * The Indonesian text matches the source that freeNote translates, but the English here reads
     * "Free right now" rather than freeNote's "Free now".
     */
    fun eventFreeNow(lang: UiLanguage) = pick(lang, "Free right now", "Kosong sekarang")
    /**
     * The label is inserted as given; no time or date formatting happens here.
     */
    fun eventUntil(lang: UiLanguage, label: String) =
        pick(lang, "Until $label", "Sampai $label")
    fun eventEmptySchedule(lang: UiLanguage) =
        pick(lang, "No classes scheduled today", "Tidak ada kelas terjadwal hari ini")

    // ── Announcements ────────────────────────────────────────────────────────
    /** Header label by tier: "announcement" is a notice, anything else an alert. */
    fun alertBadge(lang: UiLanguage, tier: String) = when (tier) {
        "announcement" -> pick(lang, "NOTICE", "PENGUMUMAN")
        else -> pick(lang, "ALERT", "PERINGATAN")
    }
    /**
     * movedLine inserts the title and room name unchanged, in the order "title moved to room" for
     * English and "title pindah ke room" for Indonesian.
     */
    fun movedBadge(lang: UiLanguage) = pick(lang, "ROOM MOVED", "PINDAH RUANGAN")
    /** "{title} pindah ke {room}". */
    fun movedLine(lang: UiLanguage, title: String, roomName: String) =
        pick(lang, "$title moved to $roomName", "$title pindah ke $roomName")

    // ── Exam expanded card ───────────────────────────────────────────────────
    fun examRunning(lang: UiLanguage) = pick(lang, "RUNNING", "BERLANGSUNG")
    fun quietBanner(lang: UiLanguage) = pick(lang, "EXAM IN PROGRESS — KEEP QUIET", "UJIAN BERLANGSUNG — HARAP TENANG")
    fun subject(lang: UiLanguage) = pick(lang, "SUBJECT", "MAPEL")
    fun paper(lang: UiLanguage) = pick(lang, "PAPER", "KERTAS")
    fun startsEnds(lang: UiLanguage) = pick(lang, "START-END", "MULAI-SELESAI")
    fun date(lang: UiLanguage) = pick(lang, "DATE", "TANGGAL")
    /**
     * The supervisor value follows the label as given, so an empty value still produces the label
     * and colon.
     */
    fun supervisor(lang: UiLanguage, value: String) = pick(lang, "Supervisor: $value", "Pengawas: $value")
    fun important(lang: UiLanguage) = pick(lang, "IMPORTANT", "PENTING")

    // ── Loading / signage surface ────────────────────────────────────────────
    fun loadingTag(lang: UiLanguage) = pick(lang, "RoomX · Room Panel", "RoomX · Panel Ruang")
    /**
     * openLabel and closeLabel are joined by an en dash. Because both language variants are built
     * before pick runs, each of them is called twice per call.
     */
    fun signageMeta(lang: UiLanguage, hours: SchoolHours) = pick(
        lang,
        "SCHOOL HOURS · ${hours.openLabel()}–${hours.closeLabel()} · CORRIDOR ZONE",
        "JAM SEKOLAH · ${hours.openLabel()}–${hours.closeLabel()} · ZONA KORIDOR",
    )
    fun signageFooter(lang: UiLanguage) = pick(lang, "Content & Signage · played from cache", "Konten & Signage · diputar dari cache")

    // ── Maintenance double-arm toggle ────────────────────────────────────────
    fun maintenanceArm(lang: UiLanguage) = pick(lang, "Hold again to exit (maintenance)", "Tahan lagi untuk keluar (maintenance)")
    /**
     * The five minutes is literal text rather than a parameter, so it reads the same whatever
     * delay the caller actually applies.
     */
    fun maintenanceEntered(lang: UiLanguage) = pick(lang, "Maintenance mode — kiosk resumes in 5 min", "Mode maintenance — kiosk aktif lagi dalam 5 menit")

    // ── Pairing ──────────────────────────────────────────────────────────────
    fun identifyThisPanel(lang: UiLanguage) = pick(lang, "This panel", "Panel ini")

    // ── Offline overlay ──────────────────────────────────────────────────────
    fun offlineTitle(lang: UiLanguage) = pick(lang, "Not Connected", "Tidak Tersambung")
    fun offlineRetry(lang: UiLanguage) = pick(lang, "Reconnecting to server", "Menyambungkan ulang ke server")
    /**
     * The help line, including its extension number, is fixed text in both variants.
     */
    fun offlineHelp(lang: UiLanguage) = pick(
        lang,
        "Schedule remains available in the student portal · Help: IT ext. 1234",
        "Jadwal tetap bisa dilihat di portal siswa · Bantuan: TI ext. 1234",
    )

    // ── After hours + countdown ──────────────────────────────────────────────
    fun afterHours(lang: UiLanguage) = pick(lang, "AFTER HOURS", "DI LUAR JAM SEKOLAH")
    fun touchToStart(lang: UiLanguage) = pick(lang, "Touch to start", "Sentuh untuk mulai")
    /**
     * openTime is inserted as given after OPENS or BUKA.
     */
    fun schoolClosed(lang: UiLanguage, openTime: String) =
        pick(lang, "SCHOOL CLOSED · OPENS $openTime", "SEKOLAH TUTUP · BUKA $openTime")
    /** Holiday variant of the closed kicker; without a holiday it falls back to [schoolClosed]. */
    fun schoolClosedFor(
        lang: UiLanguage,
        holiday: HolidayInfo?,
        openTime: String,
    ): String = holiday?.let {
        // Any non-null HolidayInfo selects this line. None of its fields are read, and openTime is
        // ignored in this case.
        pick(lang, "SCHOOL CLOSED · HOLIDAY", "SEKOLAH TUTUP · LIBUR")
    } ?: schoolClosed(lang, openTime)
    fun morningGreeting(lang: UiLanguage) = pick(lang, "Good morning", "Selamat pagi")
    fun morningStatus(lang: UiLanguage, open: String) =
        pick(lang, "School open · classes begin $open", "Sekolah buka · kelas mulai $open")
    /**
     * mins appears after a tilde as an approximate count; morningStartsNow below is the separate
     * wording with no count.
     */
    fun morningCountdown(lang: UiLanguage, mins: Int) =
        pick(lang, "First class in ~$mins min", "Kelas pertama dalam ~$mins menit")
    /**
     * Fixed call to go in, with no time or count inserted.
     */
    fun morningStartsNow(lang: UiLanguage) =
        pick(lang, "Time for class — please head in", "Saatnya masuk kelas — silakan masuk")

    // ── Schedule detail overlay ──────────────────────────────────────────────
    /** An upper-case schedule chip word. Unknown chips pass through untouched. */
    fun chip(lang: UiLanguage, chip: String): String = when (chip.uppercase()) {
        "SELESAI" -> pick(lang, "DONE", "SELESAI")
        "TERSEDIA" -> pick(lang, "AVAILABLE", "TERSEDIA")
        "BEBAS" -> pick(lang, "FREE", "BEBAS")
        "KELAS" -> pick(lang, "CLASS", "KELAS")
        "MENUNGGU" -> pick(lang, "PENDING", "MENUNGGU")
        "SEKARANG" -> pick(lang, "NOW", "SEKARANG")
        "EKSKUL" -> pick(lang, "CLUB", "EKSKUL")
        else -> chip
    }
    /**
     * Same words as the SEKARANG chip above, but returned directly, without a source string to
     * match.
     */
    fun nowFlag(lang: UiLanguage) = pick(lang, "NOW", "SEKARANG")
    /**
     * empty chooses the free wording, "FREE · until 10:00"; otherwise it reads "NOW · ends 10:00".
     * The end text is inserted as given in both cases.
     */
    fun nowEnds(lang: UiLanguage, end: String, empty: Boolean) =
        if (empty) pick(lang, "FREE · until $end", "BEBAS · sampai $end")
        else pick(lang, "NOW · ends $end", "SEKARANG · berakhir $end")
    /**
     * The leading "·" lets this be appended directly after another label on the same line.
     */
    fun minutesLeft(lang: UiLanguage, mins: Int) = pick(lang, "· $mins min left", "· $mins mnt lagi")
    fun earlierSessions(lang: UiLanguage, n: Int) = pick(lang, "$n earlier", "$n sebelumnya")
    fun laterSessions(lang: UiLanguage, n: Int) = pick(lang, "$n more later", "$n lagi setelah ini")
    /** "Xh Ym free" / "Ym free" — Indonesian keeps the localized hour letter (8j 30m). */
    fun freeFor(lang: UiLanguage, mins: Int): String {
        // Integer division splits the minutes. 150 gives h=2, m=30, so "2h 30m free" or "bebas 2j
        // 30m". 120 gives "2h free", 45 gives "45m free", and 0 gives "0m free".
        val h = mins / 60
        val m = mins % 60
        // Only the hour letter differs between languages, so the minutes-only branch skips pick
        // and uses "m" for both.
        val span = if (h > 0 && m > 0) pick(lang, "${h}h ${m}m", "${h}j ${m}m")
                   else if (h > 0) pick(lang, "${h}h", "${h}j")
                   else "${m}m"
        // Word order differs: English puts "free" after the span, Indonesian puts "bebas" before
        // it.
        return pick(lang, "$span free", "bebas $span")
    }
    /** Timed live flag ("NOW · 08:00"). */
    fun nowAt(lang: UiLanguage, time: String) =
        pick(lang, "NOW · $time", "SEKARANG · $time")
    /**
     * The flags are checked in order current, done, empty. A slot both current and done reads
     * "Current focus", and "Next session" is used only when all three are false.
     */
    fun detailStatus(lang: UiLanguage, current: Boolean, done: Boolean, empty: Boolean): String = when {
        current -> pick(lang, "Current focus", "Fokus sekarang")
        done -> pick(lang, "Done", "Selesai")
        // empty counts only when the slot is neither current nor done, so a finished empty slot
        // reads "Done".
        empty -> pick(lang, "Room available", "Ruang tersedia")
        else -> pick(lang, "Next session", "Sesi berikutnya")
    }
    /** Fallback detail line per schedule kind. */
    fun fallbackDetail(lang: UiLanguage, kind: String): String = when (kind) {
        "CLUB" -> pick(lang, "Non-academic activity", "Kegiatan non-akademik")
        "EMPTY" -> pick(lang, "Open for teacher booking", "Bisa digunakan untuk booking guru")
        "EXAM" -> pick(lang, "Exam mode is active for this session", "Mode ujian aktif untuk sesi ini")
        else -> pick(lang, "Class schedule recorded", "Jadwal kelas tercatat")
    }

    // ── Translated demo copy ─────────────────────────────────────────────────
    /** Indonesian demo-fixture string → the active language. Unknown strings pass through untouched. */
    fun demoText(lang: UiLanguage, text: String): String = when (text) {
        "Kosong" -> pick(lang, "Free", "Kosong")
        "Istirahat" -> pick(lang, "Break", "Istirahat")
        "Kosong · 18 menit" -> pick(lang, "Free · 18 minutes", "Kosong · 18 menit")
        "Ruang guru" -> pick(lang, "Staff room", "Ruang guru")
        "Ujian Akhir Semester · Kimia" -> pick(lang, "Final Exam · Chemistry", "Ujian Akhir Semester · Kimia")
        "bisa dibook guru" -> pick(lang, "open for teacher booking", "bisa dibook guru")
        "Kelas 8B · 30 peserta" -> pick(lang, "Class 8B · 30 students", "Kelas 8B · 30 peserta")
        "Kelas 8B · Kimia" -> pick(lang, "Class 8B · Chemistry", "Kelas 8B · Kimia")
        "Kelas 7B · Kimia" -> pick(lang, "Class 7B · Chemistry", "Kelas 7B · Kimia")
        "Ekskul · Ms. Dewi" -> pick(lang, "Club · Ms. Dewi", "Ekskul · Ms. Dewi")
        "Kelas 9C · Fisika" -> pick(lang, "Class 9C · Physics", "Kelas 9C · Fisika")
        "Kelas 7A · Biologi" -> pick(lang, "Class 7A · Biology", "Kelas 7A · Biologi")
        "Pembersihan dan cek ruang" -> pick(lang, "Room reset and check", "Pembersihan dan cek ruang")
        "Pengawas menyiapkan denah kursi" -> pick(lang, "Supervisors prepare the seating plan", "Pengawas menyiapkan denah kursi")
        "Fasilitas" -> pick(lang, "Facilities", "Fasilitas")
        "Persiapan ruang ujian" -> pick(lang, "Exam room setup", "Persiapan ruang ujian")
        "Kantin lt.1" -> pick(lang, "Canteen, fl.1", "Kantin lt.1")
        "Briefing Guru" -> pick(lang, "Teacher Briefing", "Briefing Guru")
        "Sains Club" -> pick(lang, "Science Club", "Sains Club")
        else -> text
    }
}
