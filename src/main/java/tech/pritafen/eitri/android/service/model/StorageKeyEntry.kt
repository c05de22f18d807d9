/*
 * Records a storage key together with its secure and shared flags.
 */
package tech.pritafen.eitri.android.service.model

data class StorageKeyEntry(
    val key: String,
    val secure: Boolean,
    val shared: Boolean
)
