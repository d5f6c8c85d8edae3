package id.roomx.panel.data

// Everything the panel can put on screen, as one sealed hierarchy so the UI
// can switch over it exhaustively.
sealed interface PanelUiState {
    /**
     * Every variant, Offline included, must carry the room.
     */
    val room: RoomInfo
    val freshness: Freshness
    /**
     * These three default to null so variants that lack them need not declare them. Offline never
     * overrides them, so it always reports none.
     */
    val alert: AlertInfo? get() = null
    val moved: MovedInfo? get() = null
    val openFaults: OpenFaultsInfo? get() = null
    /**
     * One fixed string per variant, the same for every instance of that variant, so two states
     * share a key whenever they are the same kind, whatever their content.
     */
    val transitionKey: String

    /** Room is free. */
    data class Available(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val freeNote: String,                 // "Sisa ±1j 15m"
        val next: NextClass?,                 // upcoming class
        val schedule: List<ScheduleRow>,
        val soonMinutes: Int? = null,
        val eventBanner: String? = null,
        val eventOpensHours: Boolean = false,
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
        override val openFaults: OpenFaultsInfo? = null,
    ) : PanelUiState {
        /**
         * Declared in the body rather than the constructor, so it is left out of equals and copy.
         */
        override val transitionKey = "available"
    }

    /** Room is occupied. */
    data class InUse(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val untilTime: String,
        val attendance: Attendance?,          // null when unknown
        val schedule: List<ScheduleRow>,
        val insideCount: Int? = null,
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
        override val openFaults: OpenFaultsInfo? = null,
    ) : PanelUiState {
        override val transitionKey = "inuse"
    }

    /** Exam in the room, with its seat list. */
    data class Exam(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val examTime: String,                 // "10:00"
        val examLabel: String,                // "UTS Komber"
        val info: ExamInfo,
        val seats: List<SeatEntry>,
        val schedule: List<ScheduleRow>,
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
        override val openFaults: OpenFaultsInfo? = null,
    ) : PanelUiState {
        override val transitionKey = "exam"
    }

    /** Holiday. */
    data class Holiday(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val info: HolidayInfo,
        val schedule: List<ScheduleRow>,
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
        override val openFaults: OpenFaultsInfo? = null,
    ) : PanelUiState {
        override val transitionKey = "holiday"
    }

    /** Event in the room. */
    data class Event(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val info: EventInfo,
        val schedule: List<ScheduleRow>,
        val soonMinutes: Int? = null,
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
        override val openFaults: OpenFaultsInfo? = null,
    ) : PanelUiState {
        override val transitionKey = "event"
    }

    /** Offline — shows the last known data. */
    data class Offline(
        override val room: RoomInfo,
        val lastKnown: String,                // "data tersimpan pukul 11:58"
    ) : PanelUiState {
        /**
         * This is a getter, not a constructor parameter, so an Offline state is always OFFLINE and
         * this value is left out of equals, hashCode and copy.
         */
        override val freshness: Freshness get() = Freshness.OFFLINE
        override val transitionKey = "offline"
    }

    /** Signage — slides describing the room plus chips for what's next. */
    data class Signage(
        override val room: RoomInfo,
        override val freshness: Freshness,
        val slides: List<SignageSlide>,
        val nextChips: List<String>,          // ["10:00 · UTS · Topik 7","14:00 · Komber"]
        override val alert: AlertInfo? = null,
        override val moved: MovedInfo? = null,
    ) : PanelUiState {
        // signage never carries open faults
        override val openFaults: OpenFaultsInfo? get() = null
        override val transitionKey = "signage"
    }
}
