package id.roomx.panel.ui

/**
 * Chooses which PanelCopy text is shown, as in the escape toasts.
 */
enum class UiLanguage { EN, ID }

/** The language the board is shown in; PanelAppContent provides it from the locale and the toggle. */
val LocalLanguage = androidx.compose.runtime.staticCompositionLocalOf { UiLanguage.ID }

/** The English or the Indonesian variant, by [lang]. */
fun pick(lang: UiLanguage, en: String, id: String): String = if (lang == UiLanguage.EN) en else id

/** The config's locale ("en", "en-US", "id" ...) as a panel language; anything else is Indonesian. */
fun langFromLocale(locale: String): UiLanguage =
    if (locale.lowercase().startsWith("en")) UiLanguage.EN else UiLanguage.ID
