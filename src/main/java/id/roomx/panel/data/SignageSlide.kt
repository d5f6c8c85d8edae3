package id.roomx.panel.data

import org.json.JSONObject

/** Satu slide signage: label [tag], penanda [live], judul dan sub-judul. */
data class SignageSlide(
    val tag: String,
    val live: Boolean,
    val title: String,
    val sub: String,
)

/**
 * Feed signage `{"slides":[{"tag","live","title","sub"}]}` → slide, urut seperti feed. Entri tanpa
 * `title` dilewati; feed tanpa `slides` = daftar kosong.
 */
fun signageToSlides(feed: JSONObject): List<SignageSlide> {
    val arr = feed.optJSONArray("slides") ?: return emptyList()
    val out = ArrayList<SignageSlide>(arr.length())
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val title = o.optStr("title") ?: continue
        out.add(SignageSlide(o.optStr("tag").orEmpty(), o.optBoolean("live", false), title, o.optStr("sub").orEmpty()))
    }
    return out
}
