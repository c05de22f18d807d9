/*
 * Stores, reads and deletes string values for the currently published mini app in the shared
 * DataStore, naming each entry with a prefixed key built from the app's slug or its app group id.
 * Every per-key method first settles on StorageOptions and then calls buildStorageKey, so that one
 * method decides where an entry lives. Secure entries are kept as encrypted byte arrays under
 * byte-array preference keys, while plain entries go through the StorageService string helpers.
 * listEntries and clearAll work the other way round: they parse every stored key and keep those
 * that belong to the current slug or app group. The SuperApp is held weakly, and any method that
 * needs it throws once it is gone.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.StorageService

import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.lang.ref.WeakReference
import tech.pritafen.eitri.android.service.model.DefaultItemInput
import tech.pritafen.eitri.android.service.model.GetItemInput
import tech.pritafen.eitri.android.service.model.RemoveItemInput
import tech.pritafen.eitri.android.service.model.SetItemInput
import tech.pritafen.eitri.android.service.model.StorageKeyEntry
import tech.pritafen.eitri.android.service.model.StorageOptions

class AppStorageService(superApp: SuperApp) {
    /**
     * Held weakly so this service does not keep the SuperApp alive; each read of it throws
     * "SuperApp.instance.disposed" once it has been collected.
     */
    val superAppRef = WeakReference(superApp)
    suspend fun setItem(item: SetItemInput) {
        // Only setItem rejects these two names, and it does so before any storage work, so nothing
        // is written for them.
        if (item.key == "secure" || item.key == "shared") {
            throw IllegalArgumentException("${item.key} is a reserved keyword")
        }
        // A null value is a delete: the same key, flag and options are forwarded to removeItem, so
        // setting null and removing give the same result.
        if (item.value == null) {
            this.removeItem(
                RemoveItemInput(
                    key = item.key,
                    useSharedStorage = item.useSharedStorage,
                    options = item.options
                )
            )
            return
        }
        // Explicit options win and useSharedStorage is then ignored; otherwise only the shared
        // flag is taken from useSharedStorage, defaulting to false.
        val options = item.options ?: StorageOptions(
            shared = item.useSharedStorage ?: false
        )
        val key = this@AppStorageService.buildStorageKey(item.key, options)
        if (options.secure == true) {
            // Without a shared StorageService the write is skipped silently.
            val storeService = StorageService.shared ?: return
            val value = item.value
            val superApp = this.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
            val ctx = superApp.getEitriMachineContext().getAndroidContext()
            val prefKey = byteArrayPreferencesKey(key)
            // The full built key goes to the cipher together with the value, and the result is
            // stored as bytes, so the string getter does not read this entry.
            val encrypted = StorageCipher.INSTANCE
                .encrypt(value, key, ctx)
            storeService.dataStore.edit {
                it[prefKey] = encrypted
            }
        } else {
            val storeService = StorageService.shared ?: return
            val prefKey = stringPreferencesKey(key)
            storeService.dataStore.edit {
                it[prefKey] = item.value
            }
        }
    }


    suspend fun getItem(item: GetItemInput): String? {
        val options = item.options ?: StorageOptions(
            shared =item.useSharedStorage ?: false
        )
        val key = this@AppStorageService.buildStorageKey(item.key, options)
        // Secure reads decrypt through getDecrypted with the Android context, and plain reads use
        // the string helper; both paths return null when no StorageService exists.
        return if (options.secure == true) {
            val storeService = StorageService.shared ?: return null
            val superApp = this.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
            storeService.getDecrypted(
                superApp.getEitriMachineContext().getAndroidContext(),
                key
            )
        } else {
            StorageService.shared?.getItem(key)
        }

    }

    suspend fun removeItem(item: RemoveItemInput) {
        val options = item.options ?: StorageOptions(
            shared = item.useSharedStorage ?: false
        )
        val key = this@AppStorageService.buildStorageKey(item.key, options)
        // A secure entry has to be removed through a byte-array key of the same name, because that
        // is the type it was written with.
        if (options.secure == true) {
            val storeService = StorageService.shared ?: return
            val prefKey = byteArrayPreferencesKey(key)
            storeService.dataStore.edit {
                it.remove(prefKey)
            }
        } else {
            StorageService.shared?.removeItem(key)
        }
    }

    suspend fun listKeys(item: DefaultItemInput): Array<String>? {
        val options = item.options ?: StorageOptions(
            shared = item.useSharedStorage ?: false
        )
        // An empty key yields just the prefix with a trailing underscore. For example, private
        // non-secure storage for slug "shop" gives "miniapp_shop_", so a stored
        // "miniapp_shop_token" is listed as "token".
        val prefix = this@AppStorageService.buildStorageKey("", options)
        val allKeys = StorageService.shared?.keys() ?: return null
        return allKeys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toTypedArray()
    }

    suspend fun clearItems(item: DefaultItemInput) {
        val options = item.options ?: StorageOptions(
            shared = item.useSharedStorage ?: false
        )
        // The names from listKeys have their prefix stripped, so each one is rebuilt with the same
        // options to get back its full stored key.
        val keys = this.listKeys(item) ?: return
        for (key in keys) {
            val preferenceKey = this@AppStorageService.buildStorageKey(key, options)
            if (options.secure == true) {
                val storeService = StorageService.shared ?: continue
                storeService.dataStore.edit {
                    it.remove(byteArrayPreferencesKey(preferenceKey))
                }
            } else {
                StorageService.shared?.removeItem(preferenceKey)
            }
        }
    }

    suspend fun listEntries(): Set<StorageKeyEntry> {
        // With no StorageService this returns an empty set before the SuperApp is touched.
        val allKeys = StorageService.shared?.keys() ?: return emptySet()

        // Get current published app context to match
        val superApp = this.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val publishedAppContext = superApp.superAppContext?.currentEitriAppContext
        val currentSlug = publishedAppContext?.slug
        val currentAppGroupId = publishedAppContext?.appGroup?.id

        return allKeys
            .mapNotNull { key ->
                try {
                    // A key the parser rejects is logged and skipped, so one bad key does not
                    // abort the listing.
                    val entry = StorageKeyParser.parseStorageKey(key)

                    // A key matches on the current slug, or on the app group id when one is known;
                    // the null check keeps keys that have no owner from matching when there is no
                    // group.
                    val isMatch = entry.subdirectory == currentSlug ||
                            (currentAppGroupId != null && entry.ownerId == currentAppGroupId)

                    if (isMatch) {
                        StorageKeyEntry(
                            key = entry.name,
                            secure = entry.secure,
                            shared = entry.shared
                        )
                    } else null
                } catch (ex: Exception) {
                    android.util.Log.w(
                        "EitriAppStorageService",
                        "Failed to parse storage key: $key",
                        ex
                    )
                    null
                }
            }
            .toSet()
    }

    suspend fun clearAll() {
        val allKeys = StorageService.shared?.keys() ?: return

        // Get current published app context
        val superApp = this.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val publishedAppContext = superApp.superAppContext?.currentEitriAppContext
        val currentSlug = publishedAppContext?.slug
        val currentAppGroupId = publishedAppContext?.appGroup?.id

        for (key in allKeys) {
            try {
                val parsed = StorageKeyParser.parseStorageKey(key)

                val isMatch = parsed.subdirectory == currentSlug ||
                        (currentAppGroupId != null && parsed.ownerId == currentAppGroupId)

                if (isMatch) {
                    // Here the storage type comes from the parsed key, not from options, and the
                    // full key is removed unchanged.
                    if (parsed.secure) {
                        val storeService = StorageService.shared ?: continue
                        storeService.dataStore.edit {
                            it.remove(byteArrayPreferencesKey(key))
                        }
                    } else {
                        StorageService.shared?.removeItem(key)
                    }
                }
            } catch (ex: Exception) {
                android.util.Log.w(
                    "EitriAppStorageService",
                    "Failed to parse storage key during clearAll: $key",
                    ex
                )
                continue
            }
        }
    }

    /**
     * Joins the segments with "_": shared and secure with group "g1" gives
     * "miniapp_shared_secure_g1_token", and private secure with slug "shop" gives
     * "miniapp_secure_shop_token". A missing slug throws StorageSlugNotFoundException even when
     * the key is shared.
     */
    fun buildStorageKey(key: String, options: StorageOptions): String {
        val superApp = this.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
        val publishedAppContext = superApp.superAppContext?.currentEitriAppContext
        val slug = publishedAppContext?.slug
        
        if (slug.isNullOrEmpty()) {
             throw StorageSlugNotFoundException()
        }

        val sharedAppGroupId = publishedAppContext?.appGroup?.id
        
        // Base segments
        val segments = mutableListOf("miniapp")
        
        // 1. Shared vs Private logic
        if (options.shared == true && sharedAppGroupId != null) {
            segments.add("shared")
            if (options.secure == true) segments.add("secure")
            segments.add(sharedAppGroupId)
        } else {
            if (options.shared == true) {
                // Warning case: shared requested but no ID available
                android.util.Log.w("StorageKey", "shared storage requested but appGroupId is not available, falling back to private storage")
            }
            if (options.secure == true) segments.add("secure")
            
            // strict check: slug must not be empty for folder part
            if (slug.isNullOrEmpty()) throw IllegalArgumentException("StorageKey.Slug.Cannot.Be.Null.Or.Empty")
            segments.add(slug)
        }

        // 2. Final join
        segments.add(key)
        return segments.joinToString("_")
    }

}
