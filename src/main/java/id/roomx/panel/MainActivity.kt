/*
 * Sets up the panel screen: it installs the crash guard, keeps the display on with the system bars
 * hidden, and hands the UI's kiosk callbacks to a KioskController. Kiosk state is converged to the
 * stored policy again on every resume and whenever the window regains focus.
 */
package id.roomx.panel

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import id.roomx.panel.ui.PanelRoot

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the controller, whose constructor reads system services, is built only after the
     * activity exists.
     */
    private val kiosk by lazy { KioskController(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Later calls return at once, so recreating the activity never stacks crash handlers.
        CrashGuard.install(this)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        setContent {
            PanelRoot(
                onKioskPolicy = kiosk::setPolicy,
                onMaintenanceEscape = kiosk::enterMaintenance,
            )
        }
    }

    override fun onResume() {
        super.onResume()
        kiosk.reassert()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only on gaining focus, as losing it needs no convergence.
        if (hasFocus) kiosk.reassert()
    }
}
