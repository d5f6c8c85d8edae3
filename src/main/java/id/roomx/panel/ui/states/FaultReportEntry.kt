/*
 * Lets someone at the panel report a broken facility. FaultReportEntry is the button in the bottom
 * row, with a pill added when openFaults is present. Tapping it sets a local open flag that
 * composes FaultSheet, a bottom-anchored dialog that moves from the category grid to the confirm
 * step with its camera slot and ends on the Sent card. The sheet owns the chosen category, the
 * sending and error holders, the photo thumbnail and one idempotency key, and hands them all to
 * sendFaultReport in a coroutine. The caller's lastReportedAt map feeds the cooldown: with
 * FAULT_COOLDOWN_MS at 10 × 60,000 ms, a category reported less than ten minutes ago cannot be
 * picked.
 */
package id.roomx.panel.ui.states

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import id.roomx.panel.data.CameraMode
import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.FaultResult
import id.roomx.panel.data.OpenFaultsInfo
import id.roomx.panel.data.cameraModeFor
import id.roomx.panel.data.faultOnCooldown
import id.roomx.panel.data.openFaultsBeingHandled
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.components.Dot
import id.roomx.panel.ui.components.FaultCameraController
import id.roomx.panel.ui.theme.PanelTheme
import kotlinx.coroutines.launch
import java.util.UUID

/** After a report is sent its category stays closed for this long (client-side throttle). */
internal const val FAULT_COOLDOWN_MS = 10 * 60_000L

/**
 * "Report an issue" in the bottom row: the entry (marked "already reported" or "being handled"
 * while the room has open reports) opens the category sheet; a category on cooldown can't be
 * picked. [lastReportedAt] holds each category's last successful report time, [faultPhoto] is the
 * config's reporter-photo switch, [onReport] sends a report (category, photo, idempotency key) and
 * [onFaultText] shows a toast.
 */
@Composable
fun FaultReportEntry(
    lastReportedAt: SnapshotStateMap<FaultCategory, Long>,
    faultPhoto: Boolean,
    openFaults: OpenFaultsInfo?,
    onReport: suspend (FaultCategory, ByteArray?, String) -> FaultResult,
    onFaultText: (String) -> Unit,
) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // The sheet's visibility lives here. Closing and reopening therefore builds a fresh FaultSheet
    // whose remembered state, including the idempotency key, starts anew.
    var open by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(dimens.rMd)
    // The whole row is the tap target. defaultMinSize keeps it at least 48 dp high even when the
    // scaled padding is small.
    Row(
        Modifier
            .clip(shape)
            .background(c.surface)
            .border(1.dp, c.border, shape)
            .clickable { open = true }
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = dimens.dp(18f), vertical = dimens.dp(10f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Dot(c.amber, 10f)
        Spacer(Modifier.width(dimens.dp(10f)))
        Text(PanelCopy.faultReportEntry(lang), color = c.ink, fontSize = dimens.sp(17f), fontWeight = FontWeight.SemiBold)
        // With openFaults null the row shows only the dot and the label. Otherwise
        // openFaultsBeingHandled on the latest status chooses between the green being-handled pill
        // and the amber already-reported pill.
        openFaults?.let {
            Spacer(Modifier.width(dimens.dp(12f)))
            if (openFaultsBeingHandled(it.latestStatus)) {
                Pill(PanelCopy.faultBeingHandled(lang), c.okSoft, c.okInk)
            } else {
                Pill(PanelCopy.faultAlreadyReported(lang), c.amberSoft, c.amberInk)
            }
        }
    }
    if (open) {
        // The sheet reports its dismissal through this lambda, the only place where open turns
        // false again.
        FaultSheet(lastReportedAt, faultPhoto, onReport, onFaultText) { open = false }
    }
}

/**
 * The sheet: pick a category, then confirm with the camera slot that [cameraModeFor] chooses and
 * send; a failure stays on the sheet with a retry, a report with its photo ends on the "Sent" card.
 */
@Composable
private fun FaultSheet(
    lastReportedAt: SnapshotStateMap<FaultCategory, Long>,
    faultPhoto: Boolean,
    onReport: suspend (FaultCategory, ByteArray?, String) -> FaultResult,
    onFaultText: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // The application context is used for the camera check, the permission check and the send.
    val appContext = LocalContext.current.applicationContext
    val controller = remember { FaultCameraController() }
    // The front-camera check is remembered, so it runs only once per opening of the sheet.
    val hasFrontCamera = remember { controller.hasFrontCamera(appContext) }
    // The permission is read once when the sheet opens. After that only the launcher's result
    // updates granted.
    var granted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // cameraModeFor is recomputed on every recomposition from front-camera presence, permission
    // and the faultPhoto switch. Granting permission through the launcher therefore changes the
    // slot without reopening the sheet.
    val cameraMode = cameraModeFor(hasFrontCamera, granted, faultPhoto)
    var category by remember { mutableStateOf<FaultCategory?>(null) }
    // sending and error are kept as MutableState holders rather than delegated vars because
    // ConfirmStep reads them and sendFaultReport receives the same holders.
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<FaultResult?>(null) }
    // A non-null sentThumb is what switches the sheet to the Sent card.
    var sentThumb by remember { mutableStateOf<ByteArray?>(null) }
    // One base key per opening of the sheet, so a retry of the same report is recognised as one.
    val idempotencyKey = remember { UUID.randomUUID().toString() }
    // Coroutines launched in this scope are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // The sheet can't be dismissed while a report is in flight.
    val close = { if (!sending.value) onDismiss() }

    // usePlatformDefaultWidth = false lets the box below cover the whole window. The translucent
    // scrim can then fill it and catch outside taps.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable(onClick = close),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet is full width in portrait and 70% wide otherwise, anchored to the bottom
            // by the box's BottomCenter alignment, with only the top corners rounded.
            Column(
                Modifier
                    .fillMaxWidth(if (dimens.portrait) 1f else 0.7f)
                    .clip(RoundedCornerShape(topStart = dimens.rLg, topEnd = dimens.rLg))
                    .background(c.surface)
                    // Taps inside the sheet do not close it.
                    .clickable(interactionSource = null, indication = null) {}
                    .padding(dimens.dp(32f)),
            ) {
                // The state is copied into locals so the when branches get smart casts. The order
                // matters: the Sent card wins over everything, then no category shows the grid,
                // and anything else shows the confirm step.
                val thumb = sentThumb
                val picked = category
                when {
                    thumb != null -> SentCard(thumb, onDismiss)
                    // Cancel on the grid goes through close, so it obeys the in-flight guard just
                    // as the scrim does.
                    picked == null -> CategoryStep(lastReportedAt, onPick = { category = it }, onCancel = close)
                    else -> ConfirmStep(
                        picked, cameraMode, sending, error,
                        onAllowCamera = { permission.launch(Manifest.permission.CAMERA) },
                        onBack = { category = null; error.value = null },
                        onSend = {
                            scope.launch {
                                // The send gets everything it needs: the picked category, the
                                // shared sending and error holders, the camera mode and
                                // controller, the caller's onReport, the sheet's idempotency key,
                                // lastReportedAt, a setter for the thumbnail, the toast callback,
                                // the language and the dismiss callback.
                                sendFaultReport(
                                    picked, sending, error, cameraMode, controller, appContext, onReport,
                                    idempotencyKey, lastReportedAt, { sentThumb = it }, onFaultText, lang, onDismiss,
                                )
                            }
                        },
                    )
                }
            }
        }
    }
}

/** Step one: which facility; categories reported a short while ago are shown as already reported. */
@Composable
private fun ColumnScope.CategoryStep(
    lastReportedAt: SnapshotStateMap<FaultCategory, Long>,
    onPick: (FaultCategory) -> Unit,
    onCancel: () -> Unit,
) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // now is read once per composition of this step. A cooldown that runs out while the grid is
    // open shows as ended only after the step recomposes. Reading lastReportedAt below makes the
    // grid recompose when that map changes.
    val now = System.currentTimeMillis()
    Text(PanelCopy.reportSheetTitle(lang), color = c.ink, fontSize = dimens.sp(28f), fontWeight = FontWeight.Bold)
    Text(PanelCopy.reportSheetSub(lang), color = c.muted, fontSize = dimens.sp(18f))
    Gap(20f)
    // Categories are laid out two per row in enum order, so five categories give rows of 2, 2 and
    // 1. A single last button is paired with an equal-weight spacer, so it keeps half the width.
    FaultCategory.entries.chunked(2).forEachIndexed { i, pair ->
        if (i > 0) Gap(10f)
        Row(horizontalArrangement = Arrangement.spacedBy(dimens.dp(10f))) {
            for (cat in pair) {
                // A category that was never reported has no entry in the map, so faultOnCooldown
                // receives null for it.
                val cooling = faultOnCooldown(lastReportedAt[cat], now, FAULT_COOLDOWN_MS)
                CategoryButton(lang, cat, cooling, Modifier.weight(1f)) { onPick(cat) }
            }
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    Gap(20f)
    // align(Alignment.End) comes from ColumnScope, which is why this step is declared as a
    // ColumnScope extension.
    Row(Modifier.align(Alignment.End)) {
        PanelButton(PanelCopy.reportCancel(lang), primary = false, onClick = onCancel)
    }
}

/**
 * One grid cell. A category on cooldown gets the dimmer layer2 background, faint text and the
 * already-reported line, and its click is disabled so it cannot be picked.
 */
@Composable
private fun CategoryButton(lang: UiLanguage, cat: FaultCategory, cooling: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val dimens = LocalDimens.current
    val c = PanelTheme.colors
    val shape = RoundedCornerShape(dimens.rMd)
    Column(
        modifier
            .clip(shape)
            .background(if (cooling) c.layer2 else c.surface2)
            .border(1.dp, c.border, shape)
            .clickable(enabled = !cooling, onClick = onClick)
            .defaultMinSize(minHeight = 48.dp)
            .padding(horizontal = dimens.dp(18f), vertical = dimens.dp(14f)),
    ) {
        Text(PanelCopy.faultCategoryLabel(lang, cat), color = if (cooling) c.faint else c.ink,
            fontSize = dimens.sp(19f), fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (cooling) {
            Text(PanelCopy.faultAlreadyReported(lang), color = c.muted, fontSize = dimens.sp(14f))
        }
    }
}

/** Step two: the category, the camera slot, the last error, and back / send (or retry). */
@Composable
private fun ConfirmStep(
    cat: FaultCategory,
    cameraMode: CameraMode,
    sending: MutableState<Boolean>,
    error: MutableState<FaultResult?>,
    onAllowCamera: () -> Unit,
    onBack: () -> Unit,
    onSend: () -> Unit,
) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Text(PanelCopy.faultCategoryLabel(lang, cat), color = c.ink, fontSize = dimens.sp(28f), fontWeight = FontWeight.Bold)
    Gap(14f)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimens.rMd))
            .background(c.surface2)
            .padding(dimens.dp(18f)),
    ) {
        // Capture explains the photo that will go with the report. Disabled and NoCamera only
        // explain why there is none. NoPermission also offers a button that asks for the camera
        // permission again.
        when (cameraMode) {
            CameraMode.Capture -> {
                Text(PanelCopy.faultConfirmSub(lang), color = c.ink, fontSize = dimens.sp(18f), fontWeight = FontWeight.Medium)
                Gap(6f)
                Text(PanelCopy.faultPhotoNotice(lang), color = c.muted, fontSize = dimens.sp(15f))
            }
            CameraMode.Disabled ->
                Text(PanelCopy.faultCameraDisabled(lang), color = c.muted, fontSize = dimens.sp(17f))
            CameraMode.NoCamera ->
                Text(PanelCopy.faultCameraUnavailable(lang), color = c.muted, fontSize = dimens.sp(17f))
            CameraMode.NoPermission -> {
                Text(PanelCopy.faultCameraUnavailable(lang), color = c.muted, fontSize = dimens.sp(17f))
                Gap(10f)
                // The permission button is disabled while a send is in flight, like the Back and
                // send buttons.
                PanelButton(PanelCopy.faultCameraAllow(lang), primary = false, enabled = !sending.value, onClick = onAllowCamera)
            }
        }
    }
    // The last failed result stays on screen until Back clears it.
    error.value?.let {
        Gap(12f)
        Text(faultErrorText(lang, it), color = c.badInk, fontSize = dimens.sp(17f), fontWeight = FontWeight.SemiBold)
    }
    Gap(20f)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(dimens.dp(12f), Alignment.End)) {
        PanelButton(PanelCopy.reportBack(lang), primary = false, enabled = !sending.value, onClick = onBack)
        // One primary button serves as send, sending and retry. The label checks sending first,
        // then whether an error is held. Both buttons are disabled during a send, so neither Back
        // nor a second send can start mid-flight.
        val label = when {
            sending.value -> PanelCopy.reportSending(lang)
            error.value != null -> PanelCopy.reportRetry(lang)
            else -> PanelCopy.faultSubmit(lang)
        }
        PanelButton(label, primary = true, enabled = !sending.value, onClick = onSend)
    }
}

/** The words for a report that was not recorded. */
private fun faultErrorText(lang: UiLanguage, result: FaultResult): String = when (result) {
    // RateLimited and NotBound get their own wording, and every other result maps to the generic
    // failure text.
    FaultResult.RateLimited -> PanelCopy.reportRateLimited(lang)
    FaultResult.NotBound -> PanelCopy.reportNotBound(lang)
    else -> PanelCopy.reportFailed(lang)
}

/** The terminal "Sent" card with the photo that went with the report. */
@Composable
private fun SentCard(photo: ByteArray, onClose: () -> Unit) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // The decode is remembered per byte array, so recompositions reuse the bitmap. Bytes that
    // BitmapFactory cannot decode give null, and the card then shows no thumbnail.
    val bitmap = remember(photo) { BitmapFactory.decodeByteArray(photo, 0, photo.size)?.asImageBitmap() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Dot(c.ok, 14f)
        Spacer(Modifier.width(dimens.dp(12f)))
        Text(PanelCopy.faultSentTitle(lang), color = c.ink, fontSize = dimens.sp(30f), fontWeight = FontWeight.Bold)
    }
    Gap(6f)
    Text(PanelCopy.reportOkSub(lang), color = c.muted, fontSize = dimens.sp(18f))
    if (bitmap != null) {
        Gap(16f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Crop fills the square thumbnail and trims the photo's longer side.
            Image(
                bitmap, contentDescription = null, contentScale = ContentScale.Crop,
                modifier = Modifier.size(dimens.dp(120f)).clip(RoundedCornerShape(dimens.rMd)),
            )
            Spacer(Modifier.width(dimens.dp(16f)))
            Text(PanelCopy.faultSentThumbHint(lang), color = c.muted, fontSize = dimens.sp(16f))
        }
    }
    Gap(20f)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        // Close calls onClose directly instead of going through the guarded close lambda.
        PanelButton(PanelCopy.reportClose(lang), primary = true, onClick = onClose)
    }
}
