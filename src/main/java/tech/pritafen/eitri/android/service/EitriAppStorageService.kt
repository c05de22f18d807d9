package tech.pritafen.eitri.android.service

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.service.model.DefaultItemInput
import tech.pritafen.eitri.android.service.model.GetItemInput
import tech.pritafen.eitri.android.service.model.RemoveItemInput
import tech.pritafen.eitri.android.service.model.SetItemInput

class EitriAppStorageService(val superApp: SuperApp) {
    /**
     To avoid conflict in the App stored in the datastorage  (it is shared with all the apps)
     we prefix the keys used by this service with the STORAGE_KEY_PREFIX word and append the miniapp slug to it.
     Ex: the key 'weather-card' become 'miniapp_nft_portfolio_weather-card'.
     */
    private val STORAGE_KEY_PREFIX = "miniapp"

    suspend fun setItem(item: SetItemInput) {
        // A blank value (empty or only whitespace) deletes the key instead of storing it.
        if (item.value.isBlank()) {
            StorageService.shared?.removeItem(
                key = prepareKey(item.key, item.useSharedStorage)
            )
            return
        }
        val keyToWrite = prepareKey(item.key, item.useSharedStorage)
        StorageService.shared?.setItem(key = keyToWrite, value = item.value)
    }

    suspend fun getItem(item: GetItemInput): String? {
        return StorageService.shared?.getItem(
            key = prepareKey(item.key, item.useSharedStorage)
        )
    }

    suspend fun removeItem(item: RemoveItemInput) {
        StorageService.shared?.removeItem(
            key = prepareKey(item.key, item.useSharedStorage),
        )
    }

    suspend fun keys(item: DefaultItemInput): Array<String>? {
        // An empty key yields the bare prefix, e.g. 'miniapp_nft_portfolio_'; returned keys have
        // it stripped.
        val baseReferenceKey = prepareKey("", item.useSharedStorage)
        val storageKeys = StorageService.shared?.keys() ?: return null

        return storageKeys
            .filter { key -> key.startsWith(baseReferenceKey) }
            .map { key -> key.removePrefix(baseReferenceKey) }
            .toTypedArray()
    }

    suspend fun clear(item: DefaultItemInput) {
        // keys() returns unprefixed names, so each one is prefixed again before removal; only this
        // app's (or group's) keys are touched.
        val allKeys = keys(item) ?: return
        for (key in allKeys) {
            StorageService.shared?.removeItem(key = prepareKey(key, item.useSharedStorage))
        }
    }

    // this is a helper function to transform the normal key in the miniapp in the key used
    // in the datastorage.
    private fun prepareKey(key: String, useSharedStorage: Boolean? = false) : String {
        val currentEitriAppCtx = superApp.superAppContext?.currentEitriAppContext
        val slug = currentEitriAppCtx?.slug

        if (slug == null || slug.isEmpty()) {
            // Every storage call needs the current app's slug, so it throws when no app context is
            // active.
            throw StorageServiceError("slugNotFound")
        }

        val mfId = currentEitriAppCtx.appGroup?.id
        // Shared storage applies only when the app belongs to a group; otherwise it falls back to
        // the per-slug space. Ex: group id 7, key 'x' becomes 'miniapp_shared_7_x'.
        if (mfId != null && useSharedStorage == true) {
            return "${STORAGE_KEY_PREFIX}_shared_${mfId}_${key}"
        }

        return "${STORAGE_KEY_PREFIX}_${slug}_${key}"
    }
}
