@file:JvmName("ScreenshotClientKt")

package id.roomx.panel.data

import java.io.ByteArrayOutputStream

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
    // The capacity is only a sizing hint. head.length counts chars, not UTF-8 bytes, so non-ASCII
    // names just grow the buffer.
    val out = ByteArrayOutputStream(head.length + content.size + tail.length)
    out.write(head.toByteArray(Charsets.UTF_8))
    out.write(content)
    out.write(tail.toByteArray(Charsets.UTF_8))
    return out.toByteArray()
}
