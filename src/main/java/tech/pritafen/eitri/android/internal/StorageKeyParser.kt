/*
 * Splits an underscore-separated storage key into a mandatory "miniapp" prefix, either a "shared"
 * marker with an app group id or a slug, an optional "secure" flag, and the remaining key name.
 * The result is a StorageConfig whose options carry the secure and shared flags, with ownerId set
 * for shared keys and subdirectory set for private ones. Any malformed key raises
 * IllegalArgumentException.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.StorageOptions

/** Parses storage keys and returns configuration details */
internal object StorageKeyParser {
    fun parseStorageKey(key: String): StorageConfig {
        val keyParts = key.split("_")

        // The comparison is case-sensitive, so "Miniapp_app_k" is rejected.
        if (keyParts.isEmpty() || keyParts[0] != "miniapp") {
            throw IllegalArgumentException(
                "Invalid StorageKey format: Must start with 'miniapp'"
            )
        }

        var index = 1
        var isSecure = false
        var isSharedStorage = false
        var appGroupIdentifier: String? = null
        var slugIdentifier: String? = null

        if (index < keyParts.size) {
            // "secure" is only recognised after "shared", so in miniapp_secure_shared_k the part
            // "shared" is read as the slug.
            if (keyParts[index] == "shared") {
                isSharedStorage = true
                index++

                if (index < keyParts.size && keyParts[index] == "secure") {
                    isSecure = true
                    index++
                }

                // At least one part must follow the group id: miniapp_shared_g_k gives group g and
                // key k, while miniapp_shared_g throws.
                if (index < keyParts.size - 1) {
                    appGroupIdentifier = keyParts[index]
                    index++
                } else {
                    throw IllegalArgumentException(
                        "Invalid StorageKey format: Missing appGroupId or key after 'shared'"
                    )
                }
            } else {
                if (keyParts[index] == "secure") {
                    isSecure = true
                    index++
                }

                // Example: miniapp_secure_app_token_v2 gives secure storage, slug "app" and key
                // "token_v2".
                if (index < keyParts.size - 1) {
                    slugIdentifier = keyParts[index]
                    index++
                } else {
                    throw IllegalArgumentException(
                        "Invalid StorageKey format: Missing slug or key after 'miniapp'"
                    )
                }
            }
        } else {
            throw IllegalArgumentException(
                "Invalid StorageKey format: Missing slug, shared group identifier, or key."
            )
        }

        // Rejoining with '_' keeps underscores inside the key name; the result is empty only when
        // the last part is empty, as in miniapp_app_.
        val remainingKey = keyParts.subList(index, keyParts.size).joinToString("_")
        if (remainingKey.isEmpty()) {
            throw IllegalArgumentException("Invalid StorageKey format: Key cannot be empty")
        }

        val opts = StorageOptions(
            secure = isSecure,
            shared = isSharedStorage
        )

        return if (isSharedStorage) {
            if (appGroupIdentifier == null) {
                throw IllegalArgumentException(
                    "Internal error: Shared storage key parsed without appGroupId."
                )
            }
            StorageConfig(
                name = remainingKey,
                options = opts,
                ownerId = appGroupIdentifier,
                subdirectory = null
            )
        } else {
            // An empty slug, as in miniapp__k, is rejected here.
            if (slugIdentifier.isNullOrEmpty()) {
                throw IllegalArgumentException(
                    "Internal error: Private storage key parsed without slug."
                )
            }
            StorageConfig(
                name = remainingKey,
                options = opts,
                ownerId = null,
                subdirectory = slugIdentifier
            )
        }
    }
}
