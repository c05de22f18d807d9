/*
 * Reports a web flow outcome as a success flag, with output and error message defaulting to null.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowActivityResultExtraModel(val success: Boolean, val webFlowOutput: WebFlowOutput? = null, val errorMessage: String? = null)
