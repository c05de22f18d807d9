/*
 * Applies a badge update to one tab of the bottom tab activity after checking that an index is
 * given, that the current player activity is a bottom tab activity and that the index names an
 * existing tab. Every error message is prefixed with "updateTabBadge.error".
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.SuperApp

import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

class UpdateTabBadgeJob(
    val input: BottomBarUpdateTabBadgeInput,
    val holder: SuperApp,
) {

    suspend operator fun invoke() {
        val methodNameToCheck = "updateTabBadge"
        val tabIndex = input.index
            ?: throw IllegalArgumentException("$methodNameToCheck.error.tabIndexIsNull")

        val activity = holder.getEitriMachineContext().currentPlayerActivity

        val activityTyped = activity as? EitriBottomTabViewActivity
        activityTyped
            ?: throw IllegalStateException("$methodNameToCheck.error.methodBeingUsedOutsideOfBottomBar")

        val machine = activityTyped.tabMachines
        val tabs = machine
            ?.itemList
            ?: emptyArray()
        // With no tab list the size counts as zero, so every index fails; with three tabs, index 3
        // throws.
        if (tabIndex.toInt() !in tabs.indices) {
            throw IndexOutOfBoundsException("$methodNameToCheck.error.failedToGetTab")
        }

        // Failures from the fragment lookup or the update itself are rethrown with the prefix,
        // keeping the original as cause.
        try {
            val menuFragment = machine
                ?.layout
                ?.menuFragment
                ?: throw IllegalStateException("$methodNameToCheck.error.failedToGetEitriBottomTabView")
            menuFragment.updateTabBadge(input)
        } catch (e: Exception) {
            throw Exception("$methodNameToCheck.error: ${e.message}", e)
        }

    }
}
