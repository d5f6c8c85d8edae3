package id.roomx.panel.data

import id.roomx.panel.BuildConfig

/**
 * The shipped values come from [BuildConfig]; a run or a test may point the base URL elsewhere
 * (the stub server on 127.0.0.1) or switch the demo data on with the system properties
 * `roomx.apiBaseUrl` and `roomx.useFakeData`, read on every access.
 */
object Config {
    /** Base URL backend. */
    val API_BASE_URL: String get() = System.getProperty("roomx.apiBaseUrl") ?: BuildConfig.API_BASE_URL

    /** API key opsional; tidak diset. */
    val API_KEY: String? = null

    val USE_FAKE_DATA: Boolean get() = System.getProperty("roomx.useFakeData")?.toBoolean() ?: BuildConfig.USE_FAKE_DATA
}
