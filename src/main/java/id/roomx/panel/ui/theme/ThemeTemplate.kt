package id.roomx.panel.ui.theme

// Template tema: pasangan warna terang dan gelap
data class ThemeTemplate(val id: String, val light: PanelColors, val dark: PanelColors)

/** Template tema yang dikenal panel, dicari lewat id dari branding config. */
object ThemeTemplates {
    val navy = ThemeTemplate("navy", LightPanelColors, DarkPanelColors)

    private val all = listOf(navy)

    /** Template untuk [id]; null atau id yang tak dikenal jatuh ke navy. */
    fun byId(id: String?): ThemeTemplate = all.firstOrNull { it.id == id } ?: navy
}
