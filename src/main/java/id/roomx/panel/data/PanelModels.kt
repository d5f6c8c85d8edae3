package id.roomx.panel.data

/**
 * Banner yang ditampilkan untuk [state]: alert didahulukan dari info
 * perpindahan ruang; `null` bila tak ada keduanya.
 */
fun panelBannerFor(state: PanelUiState?): PanelBanner? {
    // Alert is checked first, so it wins whenever both are set.
    state?.alert?.let { return PanelBanner.Alert(it) }
    state?.moved?.let { return PanelBanner.Moved(it) }
    return null
}
