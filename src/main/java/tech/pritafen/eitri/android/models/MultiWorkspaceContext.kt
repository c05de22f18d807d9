/*
 * A multi-workspace flag, off by default, with an optional albCookie string.
 */
package tech.pritafen.eitri.android.models

data class MultiWorkspaceContext(
    val enabled: Boolean = false,
    val albCookie: String? = null,
)
