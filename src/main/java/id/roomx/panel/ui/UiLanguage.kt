package id.roomx.panel.ui

/**
 * Chooses which PanelCopy text is shown, as in the escape toasts.
 */
enum class UiLanguage { EN, ID }
