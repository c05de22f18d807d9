/*
 * Holds the launch input used inside the library. It is built from a public RunInput by copying
 * its fields, re-parsing initParams into a Gson JsonObject and turning a missing initialDelay into
 * zero.
 */
package tech.pritafen.eitri.android.models

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import tech.pritafen.eitri.android.publicModels.RunInput

data class InternalRunInput(
    val context: Context,
    val workspaceId: String? = null,
    val slug: String? = null,
    var initParams: JsonObject? = null,
    val intentFlags: Int? = null,
    val initialDelay: Long = 0
) {

    companion object {

        /**
         * Creates an InternalRunInput from a public RunInput.
         */
        fun fromRunInput(runInput: RunInput): InternalRunInput {
            return InternalRunInput(
                slug = runInput.slug,
                context = runInput.context,
                workspaceId = runInput.workspaceId,
                initParams = runInput.initParams?.run {
                    // initParams passes through its string form, so a value whose toString gives
                    // JSON object text becomes a JsonObject, and blank text gives null.
                    val jsonString = this.toString()
                    if (jsonString.isNotBlank()) {
                        JsonParser.parseString(jsonString).asJsonObject
                    } else null
                },
                intentFlags = runInput.intentFlags,
                initialDelay = runInput.initialDelay ?: 0L
            )
        }

    }
}
