package id.roomx.panel.ui.theme

import id.roomx.panel.data.SchoolHours

/**
 * AUTO follows school hours in isDarkNow; LIGHT and DARK ignore the clock.
 */
enum class ThemeMode { AUTO, LIGHT, DARK }

/**
 * Tentukan apakah panel harus tampil gelap.
 * AUTO: gelap sebelum jam pra-buka atau mulai jam tutup, kecuali forceLight.
 */
fun isDarkNow(nowMin: Int, mode: ThemeMode, hours: SchoolHours, forceLight: Boolean = false): Boolean = when {
    // Explicit modes are checked first, so forceLight only overrides AUTO, never DARK.
    mode == ThemeMode.DARK -> true
    mode == ThemeMode.LIGHT -> false
    forceLight -> false
    else -> nowMin < hours.preopenMin || nowMin >= hours.closeMin // AUTO: gelap di luar jam sekolah
}
