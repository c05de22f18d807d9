/*
 * Pairs a cached string value with the Long timestamp stored alongside it.
 */
package tech.pritafen.eitri.android.service

data class CacheEntry(val value: String, val timestamp: Long)
