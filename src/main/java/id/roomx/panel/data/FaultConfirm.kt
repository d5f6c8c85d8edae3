package id.roomx.panel.data

/** Outcome of a fault report, as shown on its confirmation. */
enum class FaultConfirm { WITH_PHOTO, PHOTO_FAILED, PLAIN_SENT }
