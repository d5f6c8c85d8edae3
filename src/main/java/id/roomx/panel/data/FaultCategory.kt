package id.roomx.panel.data

/**
 * Fault categories that can be reported; [api] is the value used by the API.
 */
enum class FaultCategory(val api: String) {
    /**
     * Renaming a constant leaves its api value, and so the API, unchanged.
     */
    PROJECTOR("projector"),
    AC("ac"),
    ELECTRICAL("electrical"),
    NETWORK("network"),
    FURNITURE("furniture"),
    CLEANLINESS("cleanliness"),
    OTHER("other"),
}
