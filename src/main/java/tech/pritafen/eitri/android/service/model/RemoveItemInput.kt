/*
 * Holds the storage key to remove. Options default from the deprecated flag, so only true yields
 * StorageOptions(false, true), while false or null gives StorageOptions(false, false).
 */
package tech.pritafen.eitri.android.service.model

data class RemoveItemInput(
    val key: String,
    @Deprecated("use options instead")
    val useSharedStorage: Boolean? = false,
    val options: StorageOptions? = StorageOptions(false, useSharedStorage == true)
)
