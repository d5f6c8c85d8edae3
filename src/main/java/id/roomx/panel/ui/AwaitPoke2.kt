package id.roomx.panel.ui

import id.roomx.panel.data.PanelTelemetry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Suspends until pokes emits a value other than seen, then returns that value.
 */
internal class AwaitPoke2(private val seen: Long) : suspend (CoroutineScope) -> Long {
    override suspend fun invoke(scope: CoroutineScope): Long =
        PanelTelemetry.pokes.first(PokeChangedFilter2(seen))
}
