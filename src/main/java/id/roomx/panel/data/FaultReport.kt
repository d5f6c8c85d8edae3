package id.roomx.panel.data

import org.json.JSONObject

/** Map status HTTP ke hasil laporan kerusakan. Non-2xx selain 403/409/429 = Failed. */
fun faultResultFor(httpCode: Int): FaultResult = when {
    // photoAttached always stays false here.
    httpCode in 200..299 -> FaultResult.Ok()
    httpCode == 403 -> FaultResult.Forbidden
    httpCode == 409 -> FaultResult.NotBound
    httpCode == 429 -> FaultResult.RateLimited
    else -> FaultResult.Failed
}

/** Pilih mode konfirmasi dari fakta foto: tersimpan? / client coba upload tapi gagal? / tidak
 *  pernah coba? */
fun faultConfirmKind(photoStored: Boolean, photoAttempted: Boolean): FaultConfirm = when {
    photoStored -> FaultConfirm.WITH_PHOTO
    photoAttempted -> FaultConfirm.PHOTO_FAILED
    else -> FaultConfirm.PLAIN_SENT
}

/** Bangun body JSON laporan kerusakan. Top-level + pure.
 *  category di-serialisasi ke wire; note, photoUrl dan idempotencyKey opsional (trim;
 *  kosong → dihilangkan) dan dipotong ke 500 / 300 / 80 char. */
fun buildFaultBody(
    category: FaultCategory,
    note: String? = null,
    photoUrl: String? = null,
    idempotencyKey: String? = null,
): String = JSONObject().apply {
    put("category", category.api)
    // Trimming happens before the empty check, so a whitespace-only note is left out. The 500-char
    // cut counts trimmed characters.
    note?.trim()?.takeIf { it.isNotEmpty() }?.let { put("note", it.take(500)) }
    photoUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { put("photoUrl", it.take(300)) }
    idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }?.let { put("idempotencyKey", it.take(80)) }
}.toString()

/** Pure: apakah [nowMs] masih dalam jendela cooldown [windowMs] setelah pelaporan terakhir
 *  di [lastMs]? Throttle sisi klien anti-spam. Window [lastMs, lastMs+windowMs). */
fun faultOnCooldown(lastMs: Long?, nowMs: Long, windowMs: Long): Boolean {
    if (lastMs == null) return false
    val elapsed = nowMs - lastMs
    // A negative elapsed time (nowMs before lastMs) never counts as cooldown. With lastMs=1000 and
    // windowMs=500, nowMs=1499 is on cooldown and 1500 is not.
    return elapsed in 0 until windowMs
}

/** Pure: apakah entri "Lapor kondisi ruangan" tampil di state [state]? Hanya state
 *  Available, InUse, Exam, Event, Holiday. */
fun reportEntryVisible(state: PanelUiState): Boolean = when (state) {
    is PanelUiState.Available,
    is PanelUiState.InUse,
    is PanelUiState.Exam,
    is PanelUiState.Event,
    is PanelUiState.Holiday -> true
    else -> false
}

/** Pure: kalimat konteks untuk kartu laporan ("Dilaporkan saat kelas: <mapel>"),
 *  atau null saat tak ada acuan. Khusus InUse, dari baris jadwal yang ditandai `current`.
 *
 *  Hanya NAMA MAPEL (potongan subtitle sebelum " · "), bagian subtitle lainnya tidak ikut. */
fun reporterHintFor(state: PanelUiState): String? {
    // Only the first row marked current is used. With no such row, or a state other than InUse,
    // the result is null.
    val current = (state as? PanelUiState.InUse)?.schedule?.firstOrNull { it.current } ?: return null
    // A subtitle without " · " is used whole. "Math · Room 2" gives "Math".
    val mapel = current.subtitle?.substringBefore(" · ")?.trim().orEmpty()
    return mapel.takeIf { it.isNotEmpty() }?.let { "Dilaporkan saat kelas: $it" }
}

/** Pure: apakah ada laporan terbuka yang SEDANG DITANGANI (`latestStatus == "ack"`)?
 *  null, "open", dan status tak dikenal semuanya menghasilkan false. */
fun openFaultsBeingHandled(latestStatus: String?): Boolean =
    latestStatus == "ack"
