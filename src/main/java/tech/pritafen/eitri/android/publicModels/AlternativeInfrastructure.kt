package tech.pritafen.eitri.android.publicModels

/**
 * Configuration for using alternative infrastructure endpoints.
 *
 * @property configEndpoint The configuration endpoint to use instead of the default one.
 */
data class AlternativeInfrastructure(
  val configEndpoint: String?,
)
