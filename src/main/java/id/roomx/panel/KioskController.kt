package id.roomx.panel

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.UserManager

/**
 * Enforces kiosk hardening via Device-Owner policy APIs. Pure logic in [kioskLockDecision];
 * policy calls wrapped in runCatching so the panel never crashes on API drift.
 */
class KioskController(  private val activity: Activity) {
    private val dpm =
        activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(activity, KioskAdminReceiver::class.java)

    /** Are we the Device Owner? Only then can we force lock_task / lockdown silently. */
    fun isDeviceOwner(): Boolean = runCatching { dpm.isDeviceOwnerApp(activity.packageName) }.getOrDefault(false)

    /**
     * The tenant policy: `true`=locked, `false`=unlocked, `null` until a policy
     * arrives (no-op).
     */
    @Volatile
    private var desiredLocked: Boolean? = null

    /** Elapsed-realtime end of the maintenance window, or null when none is active. */
    @Volatile
    private var maintenanceUntil: Long? = null

    // ------------------------------ kiosk ------------------------------

    companion object {
        /** Length of the maintenance window (5 minutes). */
        private const val MAINTENANCE_MS = 5 * 60 * 1000L

        /**
         * The same list is added in harden and cleared in soften, so lock and unlock stay
         * symmetric.
         */
        internal val KIOSK_RESTRICTIONS = listOf(
            UserManager.DISALLOW_APPS_CONTROL,
            UserManager.DISALLOW_SAFE_BOOT,
            UserManager.DISALLOW_FACTORY_RESET,
            UserManager.DISALLOW_CREATE_WINDOWS,
        )
    }

    /**
     * Stores the tenant policy and converges the kiosk state to it right away.
     */
    fun setPolicy(locked: Boolean) {
        desiredLocked = locked
        converge()
    }

    /**
     * Leaves Lock Task for [MAINTENANCE_MS]; when the window ends, the state is
     * converged to the policy again.
     */
    fun enterMaintenance() {
        maintenanceUntil = SystemClock.elapsedRealtime() + MAINTENANCE_MS
        runCatching { activity.stopLockTask() }
        // Removing the pending callback first means repeated calls extend the window and leave
        // only one relock queued.
        mainHandler.removeCallbacks(relockAtWindowEnd)
        mainHandler.postDelayed(relockAtWindowEnd, MAINTENANCE_MS)
    }

    /**
     * Reapply kiosk state (enter Lock Task if locked, or release if unlocked and
     * not in maintenance). Safe to call frequently.
     */
    fun reassert() {
        converge()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs at the end of the maintenance window to relock if the policy says so. */
    private val relockAtWindowEnd = Runnable {
        converge()
    }

    /**
     * Converges the real kiosk state to `desiredLocked`, respecting the maintenance
     * window. On lock, Device-Owner hardening is applied; on unlock, it is cleared.
     */
    private fun converge() {
        val nowInMaintenance = maintenanceActive(
            SystemClock.elapsedRealtime(), maintenanceUntil
        )
        // An expired window is dropped so later calls stop comparing against a stale value.
        if (!nowInMaintenance) maintenanceUntil = null

        when (
            kioskLockDecision(desiredLocked, isCurrentlyLocked(),  nowInMaintenance
    )) {
            KioskAction.LOCK -> {
                runCatching {
                    // Allowlisting our package before startLockTask lets a Device Owner enter full
                    // Lock Task without user confirmation. Otherwise Android falls back to screen
                    // pinning.
                    if (isDeviceOwner()) {
                        dpm.setLockTaskPackages(admin, arrayOf(activity.packageName))
                    }
                    activity.startLockTask()
                }
                // This sits outside the runCatching so hardening still applies if startLockTask
                // throws. harden catches its own calls.
                if (isDeviceOwner()) {
                    harden()
                }
            }
            KioskAction.UNLOCK -> {
                runCatching { activity.stopLockTask() }
                if (isDeviceOwner()) {
                    soften()
                }
            }
            KioskAction.NONE -> Unit // desired state already matches reality (or maintenance)
        }
    }

    /**
     * Extra kiosk hardening for the Device Owner:
     * - persistent preferred home activity → panel
     * - user restrictions in [KIOSK_RESTRICTIONS]
     */
    private fun harden() {
        // Persistent preferred home → panel.
        runCatching {
            val home = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(
                admin, home, ComponentName(activity, MainActivity::class.java)
            )
        }
        // Each restriction is caught separately so one rejected restriction does not skip the
        // rest.
        for (r in KIOSK_RESTRICTIONS) runCatching { dpm.addUserRestriction(admin, r) }
    }

    /** Removes the Device-Owner hardening on unlock (the reverse of harden). */
    private fun soften() {
        // This clears every persistent preferred activity of the package, including the home entry
        // set in harden.
        runCatching { dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName) }
        for (r in KIOSK_RESTRICTIONS) runCatching { dpm.clearUserRestriction(admin, r) }
    }

    // True while any Lock Task mode (locked or pinned) is active.
    private fun isCurrentlyLocked(): Boolean {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Pinned mode also counts as locked. An unlock policy stops pinning too, and a lock policy
        // leaves a pinned task as it is.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }
}
