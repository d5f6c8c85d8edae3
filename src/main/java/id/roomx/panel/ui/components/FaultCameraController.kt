/*
 * Captures one JPEG still from the user-facing camera through camera2 and returns its bytes, or
 * null on any failure. capture first checks the CAMERA permission and finds a front camera. It
 * then picks the JPEG output size closest to 640×480 and runs openCamera, createSession and one
 * still request in that order on a private HandlerThread, all inside a five-second timeout. Every
 * callback resumes its continuation only while it is still active, so callbacks that arrive late
 * are ignored. The finally block closes the device and reader and stops the thread whatever the
 * outcome.
 */
package id.roomx.panel.ui.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.core.content.ContextCompat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume
import kotlin.math.abs

/**
 * Takes the reporter's photo for a fault report: one JPEG still from the front camera through
 * camera2 into an [ImageReader]. Every failure (no front camera, no permission, the camera busy or
 * slow) gives null, and the report then goes out without a photo.
 */
class FaultCameraController {

    /** True when the device has a camera facing the user. */
    fun hasFrontCamera(context: Context): Boolean = frontCameraId(cameraManager(context)) != null

    /** One JPEG from the front camera, or null when none can be taken within [CAPTURE_TIMEOUT_MS]. */
    @SuppressLint("MissingPermission")
    suspend fun capture(context: Context): ByteArray? {
        // Without the CAMERA permission, CameraManager.openCamera throws a SecurityException, so
        // capture gives up before touching the camera.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = cameraManager(context) ?: return null
        val id = frontCameraId(manager) ?: return null
        // This picks the available size whose area is nearest TARGET_PIXELS. For example, between
        // 800×600 (480,000 px, off by 172,800) and 352×288 (101,376 px, off by 205,824), it picks
        // 800×600. Any exception leaves size null, and the reader then falls back to 640×480.
        val size = try {
            // The JPEG size nearest to 640×480 keeps the upload small.
            manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.JPEG)
                ?.minByOrNull { abs(it.width * it.height - TARGET_PIXELS) }
        } catch (_: Exception) {
            null
        }
        // Every camera and reader callback runs on this thread's looper, away from the caller's
        // thread. quitSafely in the finally block ends the thread on every path.
        val thread = HandlerThread("fault-camera").apply { start() }
        val handler = Handler(thread.looper)
        // These are declared outside the try so that finally can close whatever was created before
        // a failure or a timeout.
        var reader: ImageReader? = null
        var device: CameraDevice? = null
        return try {
            // With maxImages set to 1, the reader holds a single frame, which is all one still
            // capture produces.
            val jpegReader = ImageReader.newInstance(size?.width ?: 640, size?.height ?: 480, ImageFormat.JPEG, 1)
            reader = jpegReader
            // When the timeout expires, the pending suspension is cancelled and this yields null.
            // A null from any step inside gives the same result through the labelled return.
            withTimeoutOrNull(CAPTURE_TIMEOUT_MS) {
                val opened = openCamera(manager, id, handler) ?: return@withTimeoutOrNull null
                // The device is recorded as soon as it opens, so finally closes it even if session
                // setup or capture fails or times out.
                device = opened
                val session = createSession(opened, jpegReader.surface, handler) ?: return@withTimeoutOrNull null
                val request = opened.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                    addTarget(jpegReader.surface)
                    set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                }.build()
                // This suspends until the reader delivers the frame. The listener is registered
                // before session.capture is issued, so the frame cannot arrive before anything is
                // listening.
                suspendCancellableCoroutine { cont ->
                    jpegReader.setOnImageAvailableListener({ r ->
                        val image = r.acquireLatestImage()
                        val bytes = image?.let {
                            // A JPEG image carries the whole compressed file in its single plane,
                            // so copying plane 0's remaining bytes yields the complete file.
                            val buffer = it.planes[0].buffer
                            ByteArray(buffer.remaining()).also { out -> buffer.get(out) }
                        }
                        // Closing the image hands its buffer back to the reader. The bytes were
                        // copied out first, so they stay valid.
                        image?.close()
                        // This guard stops a frame that arrives after a timeout or cancellation
                        // from resuming a continuation that has already finished.
                        if (cont.isActive) cont.resume(bytes)
                    }, handler)
                    session.capture(request, null, handler)
                }
            }
        } catch (_: Exception) {
            null
        } finally {
            // Closing the camera device also ends any capture session built on it.
            device?.close()
            reader?.close()
            thread.quitSafely()
        }
    }

    private fun cameraManager(context: Context): CameraManager? =
        context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager

    /**
     * Returns the id of the first camera whose lens faces the user. A null manager or any
     * exception from the camera service gives null.
     */
    private fun frontCameraId(manager: CameraManager?): String? = try {
        manager?.cameraIdList?.firstOrNull {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Turns the asynchronous camera2 open into a suspend call. It resumes with the device once the
     * camera opens, or with null after a disconnect or error, and closes the device itself in
     * those two cases.
     */
    @SuppressLint("MissingPermission")
    private suspend fun openCamera(manager: CameraManager, id: String, handler: Handler): CameraDevice? =
        suspendCancellableCoroutine { cont ->
            manager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // A camera opened after the wait was given up is closed at once.
                    if (cont.isActive) cont.resume(camera) else camera.close()
                }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    if (cont.isActive) cont.resume(null)
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close()
                    if (cont.isActive) cont.resume(null)
                }
            }, handler)
        }

    /**
     * Uses the createCaptureSession form that takes a surface list, which the annotation marks as
     * deprecated. It resumes with the configured session, or with null when configuration fails.
     */
    @Suppress("DEPRECATION")
    private suspend fun createSession(camera: CameraDevice, surface: Surface, handler: Handler): CameraCaptureSession? =
        suspendCancellableCoroutine { cont ->
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    if (cont.isActive) cont.resume(session)
                }
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    if (cont.isActive) cont.resume(null)
                }
            }, handler)
        }

    private companion object {
        /**
         * The limit covers the whole open, configure and capture sequence together, not each step
         * on its own.
         */
        const val CAPTURE_TIMEOUT_MS = 5_000L
        /**
         * That is 307,200 pixels. The JPEG output size whose area is closest to this is the one
         * chosen.
         */
        const val TARGET_PIXELS = 640 * 480
    }
}
