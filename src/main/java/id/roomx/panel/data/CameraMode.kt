package id.roomx.panel.data

/** Mode tampilan slot kamera depan. */
enum class CameraMode { Capture, Disabled, NoCamera, NoPermission }
