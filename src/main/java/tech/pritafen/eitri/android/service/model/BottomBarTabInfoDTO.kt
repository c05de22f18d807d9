/*
 * Describes one bottom-bar tab by kind, with an optional slug and version.
 */
package tech.pritafen.eitri.android.service.model

data class BottomBarTabInfoDTO(val kind: BottomBarTabKind, val slug: String?, val version: String?)
