package tech.pritafen.eitri.android.service.model

/**
 * @property useSharedStorage Deprecated. Use options instead.
 * @property options Optional options to be used for storage operations.
 */
data class DefaultItemInput(
    @Deprecated("use options instead")
    val useSharedStorage: Boolean? = null,
    val options: StorageOptions? = null
)
