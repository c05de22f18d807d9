/*
 * Holds a single required cid string, with no other fields or defaults.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppExtrasDTO(
    val cid: String,
)
