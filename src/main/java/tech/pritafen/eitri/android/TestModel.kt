/*
 * Shape of a bridge message with arbitrary JSON arguments, filled by Gson.
 */
package tech.pritafen.eitri.android

import com.google.gson.JsonElement

data class TestModel(
    val methodName: String,
    val promiseId: String,
    val args: JsonElement?
)
