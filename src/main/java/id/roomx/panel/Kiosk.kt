package id.roomx.panel

/**
 * Core state machine for kiosk lock-task convergence.
 *
 * Inputs:
 * - [policyLocked]: desired policy. `true` = lock, `false` = unlock, `null` = no-op
 * - [isCurrentlyLocked]: whether Lock Task is currently active
 * - [maintenanceActive]: if true, stay in NONE state to respect maintenance
 *
 * Outputs:
 * - LOCK: call startLockTask() to enter lock-task mode
 * - UNLOCK: call stopLockTask() to exit lock-task mode
 * - NONE: do nothing (either no policy set or maintenance active or already in desired state)
 */
fun kioskLockDecision(policyLocked: Boolean?, isCurrentlyLocked: Boolean, maintenanceActive: Boolean = false): KioskAction {
    // Maintenance is checked first, so it suppresses both LOCK and UNLOCK until the window ends.
    if (maintenanceActive) return KioskAction.NONE
    if (policyLocked == null) return KioskAction.NONE
    
    return when {
        // Policy true and not locked gives LOCK. Policy true and already locked falls through to
        // NONE, so repeated calls are no-ops.
        policyLocked && !isCurrentlyLocked -> KioskAction.LOCK
        !policyLocked && isCurrentlyLocked -> KioskAction.UNLOCK
        else -> KioskAction.NONE
    }
}

/**
 * Returns true if the kiosk maintenance window is currently active.
 * The maintenance window defers relocking until it expires.
 *
 * @param nowMs Current elapsed time from SystemClock.elapsedRealtime()
 * @param maintenanceUntil The maintenance expiration timestamp (or null if none active)
 * @return true if maintenance is active and the relock should be deferred
 */
fun maintenanceActive(nowMs: Long, maintenanceUntil: Long?): Boolean {
    // The comparison is strict, so at nowMs == maintenanceUntil the window is already over.
    return maintenanceUntil != null && nowMs < maintenanceUntil
}
