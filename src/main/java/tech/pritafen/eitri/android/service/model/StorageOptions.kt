/*
 * Both flags are nullable and default to false when a caller omits them.
 */
package tech.pritafen.eitri.android.service.model

data class StorageOptions(
    val secure: Boolean? = false,
    val shared: Boolean? = false
)
