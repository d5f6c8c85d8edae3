/*
 * Adapts fault reporting to a suspend function of category, optional photo and description, adding
 * a reporter hint derived from the held host state.
 */
package id.roomx.panel.ui

import id.roomx.panel.data.FaultCategory
import id.roomx.panel.data.FaultResult
import id.roomx.panel.data.PanelRepository
import id.roomx.panel.data.PanelUiState
import id.roomx.panel.data.reporterHintFor

internal class FaultReporter(
    private val repository: PanelRepository,
    private val hostState: PanelUiState,
) : suspend (FaultCategory, ByteArray?, String) -> FaultResult {
    /**
     * The hint is derived again on every call rather than stored once.
     */
    override suspend fun invoke(
        category: FaultCategory,
        photo: ByteArray?,
        description: String,
    ): FaultResult =
        repository.reportFault(
            category,
            reporterHintFor(hostState),
            photo,
            description,
        )
}
