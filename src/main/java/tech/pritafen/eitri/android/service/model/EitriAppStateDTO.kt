/*
 * Snapshot of app state, with a non-null permission, bootstrap URL, slug and init string; the
 * other fields are nullable.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppStateDTO(
    val permission: Any,
    val miniAppBootstrapUrl: String,
    val slug: String,
    val initializationParams: String,
    val extras: EitriAppExtrasDTO?,
    val devEnvKey: String?,
    val focusedEitriApp: String?,
    val appGroupId: String?,
    val bottomTabViewSimulation: EitriBottomTabViewSimulation?
)
