/*
 * Input naming the bottom-bar tab to switch to; the index may be null.
 */
package tech.pritafen.eitri.android.service.model

data class BottomBarChangeTabInput(var index: Int?)
