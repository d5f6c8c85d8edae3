package id.roomx.panel.ui.states

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import id.roomx.panel.data.CameraMode
import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.FaultConfirm
import id.roomx.panel.data.FaultResult
import id.roomx.panel.data.faultConfirmKind
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.components.FaultCameraController

/**
 * Submit laporan masalah — `suspend`, dijalankan di dalam scope composable pemanggil.
 * Urutan:
 *  1. Foto diambil dulu bila mode kamera = Capture, selain itu tanpa foto.
 *  2. Laporan dikirim lewat [onReport] dengan kunci idempotensi per kategori.
 *  3. Hasil:
 *     - WITH_PHOTO   → toast + thumbnail foto terkirim (sheet tetap terbuka).
 *     - PHOTO_FAILED → toast "laporan OK, foto gagal dilampirkan", tutup sheet.
 *     - PLAIN_SENT   → toast biasa, tutup sheet.
 *     - bukan Ok     → hasil ditampilkan sebagai error di sheet.
 *  4. Cooldown kategori HANYA dicatat di jalur Ok.
 */
internal suspend fun sendFaultReport(
    cat: FaultCategory,
    sending: MutableState<Boolean>,
    error: MutableState<FaultResult?>,
    cameraMode: CameraMode,
    controller: FaultCameraController,
    appContext: Context,
    onReport: suspend (FaultCategory, photo: ByteArray?, idempotencyKey: String) -> FaultResult,
    idempotencyKey: String,
    lastReportedAt: SnapshotStateMap<FaultCategory, Long>,
    setSentThumb: (ByteArray?) -> Unit,
    onToast: (msg: String) -> Unit,
    uiLanguage: UiLanguage,
    onDismiss: () -> Unit,
) {
    // Clears the last failure so it does not show while this attempt is in flight.
    sending.value = true; error.value = null
    val photo = if (cameraMode == CameraMode.Capture) controller.capture(appContext) else null
    // The category's api value is appended so each category gets its own key from one base key;
    // for example base "k1" and api "lamp" give "k1:lamp".
    val result = onReport(cat, photo, "$idempotencyKey:${cat.api}")
    sending.value = false
    if (result is FaultResult.Ok) {
        lastReportedAt[cat] = System.currentTimeMillis() // cooldown dicatat hanya di jalur Ok
        // A photo counts as attached only if the result says so and a capture returned bytes; the
        // Capture flag tells a lost photo apart from a report sent without one.
        when (faultConfirmKind(result.photoAttached && photo != null, cameraMode == CameraMode.Capture)) {
            FaultConfirm.WITH_PHOTO -> {
                onToast(PanelCopy.reportOk(uiLanguage))
                setSentThumb(photo) // thumbnail "laporan terkirim"; sheet tidak ditutup
            }
            FaultConfirm.PHOTO_FAILED -> { onToast(PanelCopy.reportOkPhotoFailed(uiLanguage)); onDismiss() }
            FaultConfirm.PLAIN_SENT -> { onToast(PanelCopy.reportOk(uiLanguage)); onDismiss() }
        }
    } else {
        error.value = result // tampilkan hasil gagal di sheet
    }
}
