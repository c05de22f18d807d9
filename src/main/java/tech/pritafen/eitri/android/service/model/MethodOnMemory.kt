/*
 * Binds a namespace and method name to a type, a suspend function over SharedMethodParams, and an
 * optional version.
 */
package tech.pritafen.eitri.android.service.model

import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.eitri.android.contracts.ModuleVersion

data class MethodOnMemory(
	val type: MethodType,
	val namespace: String,
	val methodName: String,
	val fn: suspend (params: SharedMethodParams) -> Any?,
    val version : ModuleVersion? = null
)
