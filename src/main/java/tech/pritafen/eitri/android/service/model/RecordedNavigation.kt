/*
 * Single immutable string wrapper whose equality and hashCode follow the url value.
 */
package tech.pritafen.eitri.android.service.model

data class RecordedNavigation(val url: String)
