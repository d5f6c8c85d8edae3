package id.roomx.panel.data

import org.json.JSONObject

/** Hasil HTTP: status + body JSON-nya (boleh null). */
internal data class HttpResult(val status: Int, val body: JSONObject?)
