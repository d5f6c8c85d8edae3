package id.roomx.panel.data

import kotlinx.coroutines.flow.MutableStateFlow

/** Singleton jembatan perintah panel. */
object PanelCommands {
    /** Sinyal identify panel. */
    val identify = MutableStateFlow(false)

    /** Pesan untuk panel; null kalau tidak ada pesan. */
    val message = MutableStateFlow<String?>(null)
}
