/*
 * Dynamic call descriptor; every field is nullable, and args holds raw Gson JSON.
 */
package tech.pritafen.eitri.android.service.model

import com.google.gson.JsonElement

data class DynamicMethodCallParam(
    val namespace: String? = null,
    val methodName: String? = null,
    val args: JsonElement? = null
)
