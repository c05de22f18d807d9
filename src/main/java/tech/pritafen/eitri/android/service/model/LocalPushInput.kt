/*
 * All five fields are required; the delay is a Long millisecond count.
 */
package tech.pritafen.eitri.android.service.model

data class LocalPushInput(val id: String, val title: String, val message: String, val deeplink: String, val delayInMilliseconds: Long)
