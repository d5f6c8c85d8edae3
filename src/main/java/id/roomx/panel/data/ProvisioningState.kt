package id.roomx.panel.data

/**
 * The panel's onboarding state machine.
 */
sealed interface ProvisioningState {
    /** Contacting the server / validating state. */
    data object Working : ProvisioningState

    /** Waiting for the admin to claim. Show the [code] big. */
    data class ShowCode(val code: String) : ProvisioningState

    /** Re-provisioning the panel. */
    data object Rejoining : ProvisioningState

    /** Provisioned; hand off to the dashboard. */
    data class Ready(val config: PanelConfig) : ProvisioningState

    /** Unrecoverable start-up problem. */
    data class Failed(val reason: String) : ProvisioningState
}
