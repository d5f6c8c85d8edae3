package id.roomx.panel.ui

import id.roomx.panel.data.PanelTelemetry

import kotlinx.coroutines.flow.first

/** One-shot wait — returns the first poke generation that differs from [seen]. */
internal suspend fun awaitPokeAfter(seen: Long): Long =
    PanelTelemetry.pokes.first { it != seen }
