package id.roomx.panel.data

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URLEncoder

/**
 * QR matrix encoding with [com.google.zxing]. Encodes [text] into a square
 * boolean matrix (true = dark module) with no quiet-zone margin — the caller
 * draws the quiet zone itself. Returns null for blank input or input that
 * can't be encoded.
 */
fun encodeQrMatrix(text: String): Array<BooleanArray>? {
    if (text.isBlank()) return null
    return try {
        // Width and height 0 give one cell per module at the smallest size. MARGIN 0 leaves out
        // the quiet zone.
        val bits = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M, EncodeHintType.MARGIN to 0),
        )
        // BitMatrix is indexed as [x, y], so each row of the result is one y.
        Array(bits.height) { y -> BooleanArray(bits.width) { x -> bits[x, y] } }
    } catch (_: Exception) {
        null
    }
}

/**
 * URL that opens the booking website with the given panel pre-set — encodes
 * [roomId] as a `roomId` query param onto [bookingUrl] (inserted before any
 * existing `#fragment`), using `&` when the URL already has a `?`.
 */
fun buildBookingQrData(bookingUrl: String, roomId: String): String {
    val hash = bookingUrl.indexOf('#')
    val base = if (hash >= 0) bookingUrl.substring(0, hash) else bookingUrl
    val fragment = if (hash >= 0) bookingUrl.substring(hash) else ""
    val sep = if (base.contains('?')) '&' else '?'
    // URLEncoder writes spaces as '+', so they are turned into "%20".
    val encoded = URLEncoder.encode(roomId, "UTF-8").replace("+", "%20")
    return "$base${sep}roomId=$encoded$fragment"
}
