/*
 * Carries optional new content and an optional no-argument callback, both nullable.
 */
package tech.pritafen.eitri.android.internal

internal data class CacheRefreshResult(
    val newContent: String?,
    val onCacheWritten: (() -> Unit)?
)
