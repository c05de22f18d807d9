package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.StorageOptions

/**
 * Storage settings for a namespace; [shared] only holds when an [ownerId] is given.
 */
internal class StorageConfig private constructor(
    val name: String,
    val shared: Boolean,
    val secure: Boolean,
    val ownerId: String?,
    val subdirectory: String?,
) {
    /**
     * shared is forced to false when ownerId is null. A null options flag counts as false.
     */
    constructor(
        name: String,
        options: StorageOptions,
        ownerId: String?,
        subdirectory: String?
    ) : this(
        name = name,
        shared = options.shared == true && ownerId != null,
        secure = options.secure == true,
        ownerId = ownerId,
        subdirectory = subdirectory
    )
}
