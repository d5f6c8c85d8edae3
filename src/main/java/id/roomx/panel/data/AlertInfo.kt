/*
 * Immutable alert record: tier, scope, English texts with nullable Id variants, and expiry kept as
 * unparsed String.
 */
package id.roomx.panel.data

data class AlertInfo(
    val tier: String,
    val titleEn: String,
    val titleId: String?,
    val messageEn: String,
    val messageId: String?,
    val expiresAtIso: String,
    val scope: String,
)
