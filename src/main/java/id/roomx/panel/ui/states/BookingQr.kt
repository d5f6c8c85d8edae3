/*
 * Shows a room's booking QR code as a card on the board and, after a tap, full size in a dialog.
 * rememberBookingQr builds the payload from the booking URL and the room id, and encodes it again
 * only when either one changes. BookingQrCard draws the card and owns the enlarged flag.
 * EnlargedQr is the dialog, which clears that flag through onClose. The card and the dialog share
 * the same matrix, so enlarging the QR never encodes it again.
 */
package id.roomx.panel.ui.states

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import id.roomx.panel.data.RoomInfo
import id.roomx.panel.data.buildBookingQrData
import id.roomx.panel.data.encodeQrMatrix
import id.roomx.panel.ui.LocalDimens
import id.roomx.panel.ui.LocalLanguage
import id.roomx.panel.ui.PanelCopy
import id.roomx.panel.ui.components.QrImage
import id.roomx.panel.ui.theme.PanelTheme

/** The booking QR matrix for [roomId] on [bookingUrl]; null without a booking URL or when it can't be encoded. */
@Composable
internal fun rememberBookingQr(bookingUrl: String?, roomId: String): Array<BooleanArray>? =
    remember(bookingUrl, roomId) { bookingUrl?.let { encodeQrMatrix(buildBookingQrData(it, roomId)) } }

/**
 * "Need this room?": the room's own booking QR with [body] beside it; a tap enlarges it. Nothing is
 * drawn when the room has no booking URL.
 */
@Composable
internal fun BookingQrCard(room: RoomInfo, body: String) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    val c = PanelTheme.colors
    // A null matrix returns here, before any card, state or dialog is composed.
    val matrix = rememberBookingQr(room.bookingUrl, room.id) ?: return
    // The flag lives in this card's composition and starts closed each time the card enters it.
    var enlarged by remember { mutableStateOf(false) }
    BoardCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(PanelCopy.bookingTitle(lang), color = c.ink, fontSize = dimens.sp(22f), fontWeight = FontWeight.Bold)
                Gap(6f)
                Text(body, color = c.muted, fontSize = dimens.sp(16f))
                Gap(8f)
                Text(PanelCopy.bookingTapHint(lang), color = c.faint, fontSize = dimens.sp(14f),
                    fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.width(dimens.dp(16f)))
            // The QR is drawn at 128 scaled dp. Clipping comes before clickable, so the tap ripple
            // keeps the rounded corners.
            QrImage(
                matrix,
                Modifier
                    .size(dimens.dp(128f))
                    .clip(RoundedCornerShape(dimens.rSm))
                    .clickable { enlarged = true },
            )
        }
    }
    // The dialog is composed only while enlarged is true. Its onClose sets the flag back to false,
    // which removes the dialog.
    if (enlarged) {
        EnlargedQr(matrix, room.name, body) { enlarged = false }
    }
}

/** A QR shown large over a dimmed screen with its caption; a tap anywhere closes it. */
@Composable
internal fun EnlargedQr(matrix: Array<BooleanArray>, title: String, body: String, onClose: () -> Unit) {
    val dimens = LocalDimens.current
    val lang = LocalLanguage.current
    // With usePlatformDefaultWidth off, the content fills the whole window instead of the
    // platform's narrower dialog width, so the dimming covers the screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // The back action through onDismissRequest and a tap on the dimmed box both call onClose.
        // The QR has no click handler, so a tap on it also reaches the box.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xE6000000))
                .clickable(onClick = onClose),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // The QR is 520 scaled dp in portrait and 460 in landscape.
                QrImage(
                    matrix,
                    Modifier
                        .size(dimens.dp(if (dimens.portrait) 520f else 460f))
                        .clip(RoundedCornerShape(dimens.rLg)),
                )
                Gap(20f)
                Text(title, color = Color.White, fontSize = dimens.sp(30f), fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center)
                Gap(6f)
                Text(body, color = Color.White.copy(alpha = 0.8f), fontSize = dimens.sp(18f),
                    textAlign = TextAlign.Center)
                Gap(16f)
                Text(PanelCopy.qrCloseHint(lang), color = Color.White.copy(alpha = 0.6f), fontSize = dimens.sp(15f),
                    fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = dimens.dp(4f)))
            }
        }
    }
}
