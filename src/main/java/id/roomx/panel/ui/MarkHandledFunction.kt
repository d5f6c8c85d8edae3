/*
 * Adapts the command cache's markHandled call into a plain String-to-Boolean function.
 */
package id.roomx.panel.ui

import id.roomx.panel.data.CommandCache

internal class MarkHandledFunction(private val commandCache: CommandCache) : (String) -> Boolean {
    override fun invoke(key: String): Boolean = commandCache.markHandled(key)
}
