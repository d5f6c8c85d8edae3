package id.roomx.panel.data

/**
 * These are fixed values, so changing any of them needs a rebuild.
 */
object Config {
    /** Base URL backend. */
    val API_BASE_URL: String = "https://api.example/api-v1"

    /** API key opsional; tidak diset. */
    val API_KEY: String? = null

    val USE_FAKE_DATA: Boolean = false
}
