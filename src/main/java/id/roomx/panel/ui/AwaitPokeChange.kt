package id.roomx.panel.ui

import id.roomx.panel.data.PanelTelemetry

import kotlinx.coroutines.flow.first

/**
 * Suspends until [PanelTelemetry.pokes] emits a value other than [seen].
 * `first { }` suspends rather than returns-null, so the caller needs no null check.
 */
internal suspend fun awaitPokeChange(seen: Long): Long =
    PanelTelemetry.pokes.first { it != seen }
