/*
 * Snapshot of the bottom bar: the selected tab position plus its tab list.
 */
package tech.pritafen.eitri.android.service.model

data class BottomBarStateDTO(val selectedIndex: Int, val tabs: List<BottomBarTabInfoDTO>)
