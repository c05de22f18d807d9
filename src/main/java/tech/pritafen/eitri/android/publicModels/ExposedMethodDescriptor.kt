package tech.pritafen.eitri.android.publicModels

import tech.eitri.android.contracts.ModuleVersion

/**
 * Describes a method exposed under a namespace.
 * The [version] is optional and defaults to null.
 */
data class ExposedMethodDescriptor(
    val namespace: String,
    val methodName: String,
    val version: ModuleVersion? = null
)
