/*
 * Identifies an app group by a single string id.
 */
package tech.pritafen.eitri.android.service.model

data class AppGroupModel(val id: String)
