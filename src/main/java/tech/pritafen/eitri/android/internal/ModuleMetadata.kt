/*
 * Pairs a module namespace with its version as an immutable value.
 */
package tech.pritafen.eitri.android.internal

import tech.eitri.android.contracts.ModuleVersion

internal data class ModuleMetadata(
    val namespace: String,
    val version: ModuleVersion
)
