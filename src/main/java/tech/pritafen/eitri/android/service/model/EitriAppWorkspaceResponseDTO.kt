/*
 * Pairs a workspace id with an app state value.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppWorkspaceResponseDTO(
    val id: String,
    val state: EitriAppStateDTO,
)
