/*
 * Lets someone in an occupied room find a free one. RoomFinderCard shows a button that sets a
 * local open flag. RoomFinder then opens as a centred dialog, runs load in a LaunchedEffect keyed
 * on an attempt counter and keeps the outcome in a FinderLoad: Loading, Failed, or Loaded with
 * only the rooms marked free. Tapping the failure text bumps the counter, which restarts the
 * effect. Tapping a room stores it as picked, and its enlarged booking QR is composed above the
 * finder until closed.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.roomx.panel.data.RoomAvailability
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.UiLanguage
import id.roomx.panel.ui.theme.PanelTheme
import kotlinx.coroutines.CancellationException

/** Where the finder's list stands. */
private sealed interface FinderLoad {
    /**
     * Loading is both the starting value and the value set at the start of every attempt.
     */
    data object Loading : FinderLoad
    /**
     * Failed covers a null answer from load and any exception other than cancellation.
     */
    data object Failed : FinderLoad
    /**
     * Loaded holds the list after filtering, so an empty list means that no room is free, not that
     * loading failed.
     */
    data class Loaded(val rooms: List<RoomAvailability>) : FinderLoad
}

/**
 * "Find another room": a card whose button opens the free-room finder over the board. [load] is
 * the availability query (AvailabilityLoader over the repository); each opening and each retry
 * calls it afresh.
 */
@Composable
internal fun RoomFinderCard(room: RoomInfo, load: suspend () -> List<RoomAvailability>?) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    var open by remember { mutableStateOf(false) }
    BoardCard {
        Text(PanelCopy.finderTitle(lang), color = c.ink, fontSize = dimens.sp(22f), fontWeight = FontWeight.Bold)
        Gap(6f)
        Text(PanelCopy.finderBody(lang), color = c.muted, fontSize = dimens.sp(16f))
        Gap(12f)
        // The open flag lives in this card. Closing the finder removes RoomFinder from composition
        // and drops its state, so the next opening starts again at attempt 0 and Loading.
        PanelButton(PanelCopy.findRoom(lang), primary = true) { open = true }
    }
    if (open) {
        RoomFinder(room, load) { open = false }
    }
}

/** The finder sheet: loading, failed (tap to retry), empty, or the free rooms; a tapped room shows its QR. */
@Composable
private fun RoomFinder(room: RoomInfo, load: suspend () -> List<RoomAvailability>?, onClose: () -> Unit) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // attempt is the LaunchedEffect key. Each increment cancels any running load and starts a new
    // one.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<FinderLoad>(FinderLoad.Loading) }
    var picked by remember { mutableStateOf<RoomAvailability?>(null) }
    LaunchedEffect(attempt) {
        // State is reset to Loading first, so a retry shows the loading text rather than the old
        // failure while it runs.
        state = FinderLoad.Loading
        state = try {
            // A null answer means the repository could not give data.
            load()?.let { list -> FinderLoad.Loaded(list.filter { it.isFree }) } ?: FinderLoad.Failed
        } catch (e: CancellationException) {
            // Cancellation, whether from a retry or from the dialog leaving composition, is
            // rethrown. It is therefore not turned into Failed, and the coroutine can end.
            throw e
        } catch (_: Exception) {
            // Any other exception from load ends as Failed, which offers the retry.
            FinderLoad.Failed
        }
    }
    // A full-window box draws the translucent scrim and closes the finder on taps outside the
    // sheet.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0x99000000))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            // The sheet is 90% wide in portrait and 60% otherwise, and 80% of the height, so the
            // list scrolls inside a fixed frame.
            Column(
                Modifier
                    .fillMaxWidth(if (dimens.portrait) 0.9f else 0.6f)
                    .fillMaxHeight(0.8f)
                    .clip(RoundedCornerShape(dimens.rLg))
                    .background(c.surface)
                    // Taps inside the sheet do not close it.
                    .clickable(interactionSource = null, indication = null) {}
                    .padding(dimens.dp(28f)),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(PanelCopy.finderTitle(lang), color = c.ink, fontSize = dimens.sp(28f),
                            fontWeight = FontWeight.Bold)
                        Text(PanelCopy.finderListSub(lang), color = c.muted, fontSize = dimens.sp(16f))
                    }
                    // The close button reuses the report sheet's close wording.
                    PanelButton(PanelCopy.reportClose(lang), primary = false, onClick = onClose)
                }
                Gap(18f)
                when (val s = state) {
                    FinderLoad.Loading ->
                        Text(PanelCopy.finderLoading(lang), color = c.muted, fontSize = dimens.sp(18f))
                    // The failure text is itself the retry button: clicking it increments attempt,
                    // and the vertical padding enlarges its tap area.
                    FinderLoad.Failed ->
                        Text(
                            PanelCopy.finderFailed(lang), color = c.badInk, fontSize = dimens.sp(18f),
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.clickable { attempt++ }.padding(vertical = dimens.dp(8f)),
                        )
                    is FinderLoad.Loaded ->
                        if (s.rooms.isEmpty()) {
                            Text(PanelCopy.finderEmpty(lang), color = c.muted, fontSize = dimens.sp(18f))
                        } else {
                            LazyColumn(verticalArrangement = Arrangement.spacedBy(dimens.dp(10f))) {
                                // Rows are keyed by roomId, which LazyColumn requires to be unique
                                // within the list. A tap picks a room only when this panel has a
                                // booking URL, because the QR is built from it; without one,
                                // tapping a row does nothing.
                                items(s.rooms, key = { it.roomId }) { r ->
                                    FinderRow(r) { if (room.bookingUrl != null) picked = r }
                                }
                            }
                        }
                }
            }
        }
    }
    // The QR is composed outside the finder's dialog, so it appears on top while the finder stays
    // open underneath.
    picked?.let { r ->
        // The other room's QR uses this panel's booking URL with that room's id.
        val matrix = rememberBookingQr(room.bookingUrl, r.roomId)
        // When rememberBookingQr gives no matrix, nothing is drawn for the picked room.
        if (matrix != null) {
            // Closing the enlarged QR clears picked and leaves the finder list showing.
            EnlargedQr(matrix, r.name, PanelCopy.finderRoomBody(lang)) { picked = null }
        }
    }
}

/** One free room: its name and building, then its free / free-until / soon, seats and floor chips. */
@Composable
private fun FinderRow(r: RoomAvailability, onClick: () -> Unit) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(dimens.rMd))
            .background(c.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = dimens.dp(18f), vertical = dimens.dp(14f)),
    ) {
        Text(r.name, color = c.ink, fontSize = dimens.sp(20f), fontWeight = FontWeight.SemiBold, maxLines = 1)
        // A blank building id adds no line.
        if (r.buildingId.isNotBlank()) {
            Text(r.buildingId, color = c.muted, fontSize = dimens.sp(14f), maxLines = 1)
        }
        Gap(8f)
        Row(horizontalArrangement = Arrangement.spacedBy(dimens.dp(8f))) {
            // A room in the soon state gets amber chip colours, and every other state gets the ok
            // colours.
            val soon = r.state == "soon"
            Pill(freeChip(lang, r), if (soon) c.amberSoft else c.okSoft, if (soon) c.amberInk else c.okInk)
            // The seats chip appears only when capacity is set, and the floor chip only when floor
            // is non-blank.
            r.capacity?.let { Pill(PanelCopy.roomSeats(lang, it), c.layer2, c.ink) }
            r.floor?.takeIf { it.isNotBlank() }?.let { Pill(PanelCopy.floorLabel(lang, it), c.layer2, c.ink) }
        }
    }
}

/** "Free now", "Free · in use in ~N min", or for a room about to be used "In use in ~N min" / "In use soon". */
private fun freeChip(lang: UiLanguage, r: RoomAvailability): String = when {
    // The branches are tried in order. The soon state uses minutesUntil when present and the
    // generic soon text otherwise. Any other state with minutesUntil set, say 25, gives the
    // free-until text for 25. Everything else is plain free.
    r.state == "soon" -> r.minutesUntil?.let { PanelCopy.roomSoon(lang, it) } ?: PanelCopy.roomSoonGeneric(lang)
    r.minutesUntil != null -> PanelCopy.roomFreeUntil(lang, r.minutesUntil)
    else -> PanelCopy.roomFree(lang)
}
