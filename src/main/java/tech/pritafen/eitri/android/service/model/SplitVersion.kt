/*
 * Holds a weight together with a URL and a version string.
 */
package tech.pritafen.eitri.android.service.model

data class SplitVersion(val weight: Int, val url: String, val version: String)
