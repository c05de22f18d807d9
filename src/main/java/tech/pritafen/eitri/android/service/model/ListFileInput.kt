/*
 * Input with a single shared flag, which is false when omitted.
 */
package tech.pritafen.eitri.android.service.model

data class ListFileInput(val shared: Boolean = false)
