/*
 * Pairs a permission string with a reason string explaining it.
 */
package tech.pritafen.eitri.android.models

data class Permission(
    val reason: String,
    val permission: String,
)
