/*
 * Pairs a Context with a no-argument callback to run for a tab item.
 */
package tech.pritafen.eitri.android.publicModels

import android.content.Context

data class TabViewItemCustomAction(
    val context: Context,
    val action: () -> Unit
)
