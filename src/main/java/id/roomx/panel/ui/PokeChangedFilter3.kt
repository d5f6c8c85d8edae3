package id.roomx.panel.ui

/**
 * Accepts any value that differs from seen, so first() skips the current poke.
 */
internal class PokeChangedFilter3(private val seen: Long) : suspend (Long) -> Boolean {
    override suspend fun invoke(value: Long): Boolean = value != seen
}
