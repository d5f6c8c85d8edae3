package id.roomx.panel.data

/** Banner ringkas panel: alert, atau info perpindahan ruangan. */
sealed interface PanelBanner {
    /**
     * Sealed, so a when over Alert and Moved needs no else branch.
     */
    data class Alert(val alert: AlertInfo) : PanelBanner
    data class Moved(val moved: MovedInfo) : PanelBanner
}
