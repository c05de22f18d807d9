package tech.pritafen.eitri.android.publicModels

/**
 * Slug and version of the Eitri app that is the current execution target.
 */
data class EitriAppExecutingMethod(
    val slug: String,
    val version: String
)
