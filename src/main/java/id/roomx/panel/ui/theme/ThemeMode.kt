package id.roomx.panel.ui.theme

/**
 * AUTO follows school hours in isDarkNow; LIGHT and DARK ignore the clock.
 */
enum class ThemeMode { AUTO, LIGHT, DARK }
