/*
 * Describes a storage read by key; default options are not secure and copy useSharedStorage, so
 * GetItemInput("k", true) gets shared=true.
 */
package tech.pritafen.eitri.android.service.model

data class GetItemInput(
    val key: String,
    @Deprecated("use options instead")
    val useSharedStorage: Boolean? = false,
    val options: StorageOptions? = StorageOptions(
        secure = false,
        shared = useSharedStorage ?: false,
    ),
)
