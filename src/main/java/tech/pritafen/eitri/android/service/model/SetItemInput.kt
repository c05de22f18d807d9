/*
 * Carries a key and a nullable value to store. Options default from the deprecated flag, so only
 * true makes StorageOptions' second argument true.
 */
package tech.pritafen.eitri.android.service.model

data class SetItemInput(
    val key: String,
    val value: String?,
    @Deprecated("use options instead")
    val useSharedStorage: Boolean? = false,
    val options: StorageOptions? = StorageOptions(false, useSharedStorage == true)
)
