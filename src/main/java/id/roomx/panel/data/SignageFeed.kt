package id.roomx.panel.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-process holder of the ordered signage slide list, observed by the signage tile. Nothing is
 * persisted here.
 */
object SignageFeed {
    /** Empty = no playable slides. */
    val slides = MutableStateFlow<List<SignageSlide>>(emptyList())
}
