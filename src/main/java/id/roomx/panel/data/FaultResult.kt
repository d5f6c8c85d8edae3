package id.roomx.panel.data

/** Hasil tulis laporan kerusakan.
 *    Ok           = laporan TERCATAT. photoAttached = apakah foto ikut terlampir.
 *    Failed       = GAGAL tulis (jaringan / timeout / non-2xx selain 403/409/429).
 *    Forbidden    = device token ditolak server (403).
 *    NotBound     = panel belum dibinding (409).
 *    RateLimited  = server menahan laporan (429). */
sealed interface FaultResult {
    /** photoAttached = foto ikut terlampir. Default false. */
    data class Ok(val photoAttached: Boolean = false) : FaultResult
    /**
     * These results carry no payload, so callers compare them by identity in an exhaustive when.
     */
    data object Failed : FaultResult
    data object Forbidden : FaultResult
    data object NotBound : FaultResult
    data object RateLimited : FaultResult
}
