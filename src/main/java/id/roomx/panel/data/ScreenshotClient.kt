/*
 * Captures the window's decor view into a bitmap no wider than 960 pixels with PixelCopy,
 * compresses it to JPEG, and POSTs it as a single-file multipart body with the device token in a
 * header. captureAndUpload fixes the order: capture on the caller's dispatcher, then encoding and
 * upload on the IO dispatcher. A failed capture or upload yields false instead of an exception.
 */
package id.roomx.panel.data

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Captures the panel's own window with the PixelCopy API and uploads it to
 * POST /devices/:id/screenshot. Returns false when capture fails (e.g. the window isn't laid out yet)
 * or the upload errors.
 */
class ScreenshotClient(private val baseUrl: String = Config.API_BASE_URL) {

    suspend fun captureAndUpload(window: Window, deviceId: String, token: String): Boolean {
        val bitmap = capture(window) ?: return false
        val bytes = withContext(Dispatchers.IO) { encodeJpeg(bitmap) }
        return withContext(Dispatchers.IO) { upload(deviceId, token, bytes) }
    }

    private suspend fun capture(window: Window): Bitmap? {
        val view = window.decorView
        val srcW = view.width
        val srcH = view.height
        if (srcW <= 0 || srcH <= 0) return null
        val targetW = minOf(srcW, MAX_WIDTH)
        // Height keeps the aspect ratio, computed in Long so the product cannot overflow; a
        // 1920x1080 view gives targetW 960 and targetH 1080*960/1920 = 540.
        val targetH = (srcH.toLong() * targetW / srcW).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888)
        val ok = suspendCancellableCoroutine<Boolean> { cont ->
            try {
                // The finish listener runs on the main looper and resumes the suspended coroutine
                // with whether the copy succeeded.
                PixelCopy.request(
                    window,
                    bitmap,
                    PixelCopy.OnPixelCopyFinishedListener { result -> cont.resume(result == PixelCopy.SUCCESS) },
                    Handler(Looper.getMainLooper())
                )
            } catch (e: Throwable) {
                // If request itself throws, resuming with false makes capture return null rather
                // than propagate the error.
                cont.resume(false)
            }
        }
        if (!ok) {
            // The bitmap is never handed out on failure, so it is recycled here.
            bitmap.recycle()
            return null
        }
        return bitmap
    }

    private fun encodeJpeg(bitmap: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        // Encoding recycles the bitmap, so callers must not touch it after this call.
        bitmap.recycle()
        return out.toByteArray()
    }

    private fun upload(deviceId: String, token: String, bytes: ByteArray): Boolean {
        // The nanoTime hex suffix varies the boundary per upload, making a clash with the JPEG
        // bytes unlikely.
        val boundary = "roomxPanelBoundary" + System.nanoTime().toString(16)
        val body = multipartBody(boundary, "file", "screen.jpg", "image/jpeg", bytes)

        var connection: HttpURLConnection? = null
        return try {
            val url = URL("$baseUrl/devices/${URLEncoder.encode(deviceId, "UTF-8")}/screenshot")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Connection", "close")
            connection.setRequestProperty("x-device-token", token)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.doOutput = true
            // The body is fully built beforehand, so its exact size is declared and the request is
            // sent unchunked.
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // Only 201 Created counts as success; a 200 response returns false.
            connection.responseCode == HttpURLConnection.HTTP_CREATED
        } catch (e: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        const val JPEG_QUALITY = 80
        const val MAX_WIDTH = 960 // captures are downscaled to at most this width
    }
}

/** Build a single-file multipart/form-data body. */
internal fun multipartBody(
    boundary: String,
    fieldName: String,
    filename: String,
    contentType: String,
    content: ByteArray
): ByteArray {
    val head = "--$boundary\r\n" +
        "Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$filename\"\r\n" +
        "Content-Type: $contentType\r\n\r\n"
    val tail = "\r\n--$boundary--\r\n"
    // The capacity is only a sizing hint based on character counts; the buffer grows if the UTF-8
    // bytes are longer.
    val out = ByteArrayOutputStream(head.length + content.size + tail.length)
    out.write(head.toByteArray(Charsets.UTF_8))
    out.write(content)
    out.write(tail.toByteArray(Charsets.UTF_8))
    return out.toByteArray()
}
