package tech.pritafen.eitri.android.internal

/**
 * Equality and hashing compare both key and value.
 */
data class UrlParams(val key: String, val value: String)
