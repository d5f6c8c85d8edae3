package id.roomx.panel.data

/** Pilih mode kamera: fitur mati dulu, lalu kamera depan, lalu izin. */
fun cameraModeFor(
    hasFrontCamera: Boolean,
    permissionGranted: Boolean,
    faultPhotoEnabled: Boolean,
): CameraMode = when {
    // Order is priority: a disabled feature hides camera and permission problems.
    !faultPhotoEnabled -> CameraMode.Disabled
    !hasFrontCamera -> CameraMode.NoCamera
    !permissionGranted -> CameraMode.NoPermission
    else -> CameraMode.Capture
}
