package id.roomx.panel.data

/** Efek lokal yang dipicu sebuah command. */
enum class CommandEffect { IDENTIFY, MESSAGE, REFRESH, REBOOT, SCREENSHOT, ACK_ONLY }
