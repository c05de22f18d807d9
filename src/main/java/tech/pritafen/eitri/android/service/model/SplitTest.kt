/*
 * Wraps a non-null list of SplitVersion entries, which may itself be empty.
 */
package tech.pritafen.eitri.android.service.model

data class SplitTest(
    val versions: List<SplitVersion>
)
