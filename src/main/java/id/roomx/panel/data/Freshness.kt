package id.roomx.panel.data

/** Status kesegaran panel — ON/OFF + label "diperbarui". */
data class Freshness(val online: Boolean, val agoLabel: String) {
    /**
     * Shared instances. Data class equality also matches copies built with the same values.
     */
    companion object {
        /** Tersambung. */
        val LIVE = Freshness(true, "baru saja")

        /** Terputus. */
        val OFFLINE = Freshness(false, "tidak tersambung")
    }
}
