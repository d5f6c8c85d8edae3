package id.roomx.panel.data

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Normalisasi nilai identifier. Tolak blank, placeholder "unknown", atau >128 karakter.
 */
fun sanitizeIdentifier(raw: String?): String? {
    // Trimming comes first, so whitespace-only input is rejected and the 128 limit counts trimmed
    // characters.
    val v = raw?.trim()
    if (v.isNullOrEmpty() || v.equals("unknown", ignoreCase = true) || v.length > 128) return null
    return v
}

/**
 * Kumpulkan ANDROID_ID + serial bila ada & waras; kegagalan membaca menjadi null, tak pernah crash.
 */
fun readDeviceIdentifiers(context: Context): DeviceIdentifiers {
    // A failed read becomes null, then passes through the same sanitizing.
    val androidId = sanitizeIdentifier(
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull(),
    )
    val serial = sanitizeIdentifier(
        runCatching {
            // Serial hanya dibaca bila app ini device owner.
            val dpm = context.getSystemService(DevicePolicyManager::class.java)
            // Build.getSerial is called only for the device owner; otherwise serial is null. Any
            // exception here also becomes null through runCatching.
            if (dpm?.isDeviceOwnerApp(context.packageName) == true) Build.getSerial() else null
        }.getOrNull(),
    )
    return DeviceIdentifiers(androidId = androidId, serial = serial)
}
