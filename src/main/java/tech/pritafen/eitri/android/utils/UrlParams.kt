/*
 * Holds one key-value pair of non-null strings, compared by value as a data class.
 */
package tech.pritafen.eitri.android.utils

data class UrlParams(val key: String, val value: String)
