/*
 * Holds mini-app and super-app data together; both fields are required and deprecated, so callers
 * should expect this shape to change.
 */
package tech.pritafen.eitri.android.service.model

data class GetConfigsDTO(
    @Deprecated("Na próxima major será substituído. O formato adotado será: eitriAppData e applicationData.")
    val miniAppData: MiniAppDataDTO,
    @Deprecated("Na próxima major será substituído. O formato adotado será: eitriAppData e applicationData.")
    val superAppData: SuperAppDataDTO,
)
