package id.roomx.panel

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import android.os.SystemClock

/**
 * Wraps the default uncaught-exception handler so the panel relaunches after a crash:
 * - Allow the first [MAX_RESTARTS] crashes per [WINDOW_MS] → schedule MainActivity
 *   to relaunch 2s later via AlarmManager.
 * - Past the threshold → let the process die, breaking the crash loop.
 * Counter resets after a quiet [WINDOW_MS].
 */
object CrashGuard {
    private const val PREF = "roomx_crash_guard"
    private const val KEY_WINDOW = "windowStart"
    private const val KEY_COUNT = "count"
    private const val WINDOW_MS = 60_000L
    private const val MAX_RESTARTS = 3
    private const val RELAUNCH_DELAY_MS = 2_000L

    @Volatile private var installed = false

    fun install(context: Context) {
        // The flag stops a second install from wrapping this handler around itself, which would
        // count one crash twice.
        if (installed) return
        installed = true
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val previous = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val now = System.currentTimeMillis()
                val windowStart = prefs.getLong(KEY_WINDOW, 0L)
                val inWindow = now - windowStart < WINDOW_MS
                // The window starts at the first crash. With crashes at 0s, 10s, 20s and 30s, the
                // counts are 1, 2, 3 and 4, so the fourth gets no relaunch. A crash 60s or more
                // after the window start counts as 1 again.
                val count = if (inWindow) prefs.getInt(KEY_COUNT, 0) + 1 else 1
                prefs.edit()
                    .putLong(KEY_WINDOW, if (count != 1) windowStart else now)
                    .putInt(KEY_COUNT, count)
                    .commit() // synchronous: we're about to kill the process

                if (count <= MAX_RESTARTS) {
                    val intent = Intent(app, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    val pending = PendingIntent.getActivity(
                        app,
                        0,
                        intent,
                        PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val alarm = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    alarm.set(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MS,
                        pending
                    )
                }
            }
            // The relaunch alarm is already set before the previous handler runs, so it is booked
            // even if that handler ends the process.
            runCatching { previous?.uncaughtException(thread, throwable) }
            Process.killProcess(Process.myPid())
        }
    }
}
