package id.roomx.panel.ui.theme

// Template tema: pasangan warna terang dan gelap
data class ThemeTemplate(val id: String, val light: PanelColors, val dark: PanelColors)
