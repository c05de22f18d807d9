/*
 * Pairs web flow input data with a flag for persistent storage.
 */
package tech.pritafen.eitri.android.service.model

data class WebFlowActivityExtraModel(val webFlowDataModel: WebFlowDataModel, val persistentStorage: Boolean)
