/*
 * Groups an environment's name, its share and config API values and the eitriPubKey value.
 */
package tech.pritafen.eitri.android.service.model

data class EnvironmentModel(
    val envName: String,
    val shareApi: String,
    val configApi: String,
    val eitriPubKey: String,
)
