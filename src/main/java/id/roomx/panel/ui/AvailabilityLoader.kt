/*
 * Exposes the repository's availability query as a suspend function value, passing any null result
 * through unchanged.
 */
package id.roomx.panel.ui

import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.RoomAvailability

internal class AvailabilityLoader(private val repository: PanelRepository) :
    suspend () -> List<RoomAvailability>? {
    override suspend fun invoke(): List<RoomAvailability>? = repository.availability()
}
