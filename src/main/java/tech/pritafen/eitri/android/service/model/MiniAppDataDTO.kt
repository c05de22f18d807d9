/*
 * Holds a single required slug string; equality compares the slug only.
 */
package tech.pritafen.eitri.android.service.model

data class MiniAppDataDTO(val slug: String)
