/*
 * Configuration with a required slug and URL, plus an optional version, app group and split test.
 */
package tech.pritafen.eitri.android.service.model

data class EitriAppOnConfigure(
    val slug: String,
    val url: String,
    val version: String?,
    val appGroup: AppGroupModel?,
    val splitTest: SplitTest?,
    val slugAlias: List<String>? = null,
    val development: Boolean? = false,
)
