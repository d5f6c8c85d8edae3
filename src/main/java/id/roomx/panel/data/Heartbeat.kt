package id.roomx.panel.data

import android.content.Context
import android.os.BatteryManager
import org.json.JSONException
import org.json.JSONObject

/** Hanya nilai 0..100 valid yang dikirim. */
fun normalizeBattery(raw: Int?): Int? = raw?.takeIf { it in 0..100 }

/** Bangun body heartbeat. Top-level + pure. screenState/battery/osVersion ditambahkan
 *  HANYA bila ada dan valid: { appVersion, screenState, battery, osVersion }. */
@Throws(JSONException::class)
fun buildHeartbeatBody(
    appVersion: String,
    screenState: String?,
    battery: Int?,
    osVersion: String?,
): JSONObject = JSONObject().apply {
    put("appVersion", appVersion)
    // Only null is dropped. An empty screenState is still sent, unlike osVersion.
    if (screenState != null) put("screenState", screenState)
    normalizeBattery(battery)?.let { put("battery", it) }
    // Blank osVersion is dropped. Others are cut to 40 chars without trimming.
    if (!osVersion.isNullOrBlank()) put("osVersion", osVersion.take(40))
}

/** Persentase baterai via BatteryManager (system service). Dibungkus runCatching;
 *  mengembalikan null saat gagal atau nilai tidak valid. */
fun batteryPercent(context: Context): Int? = runCatching {
    val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    // A missing service or an out-of-range capacity both give null.
    normalizeBattery(bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY))
}.getOrNull()
