package id.roomx.panel

/**
 * What the panel should do about Lock Task, as decided by [kioskLockDecision].
 */
enum class KioskAction { LOCK, UNLOCK, NONE }
