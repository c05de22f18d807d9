/*
 * Holds the required string id of the local push to cancel.
 */
package tech.pritafen.eitri.android.service.model

data class CancelLocalPushInput(val id: String)
