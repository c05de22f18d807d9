/*
 * Input that sets badge content on the bottom-bar tab at an index.
 */
package tech.pritafen.eitri.android.service.model

data class BottomBarUpdateTabBadgeInput(var index: Int?, var content: String?)
