/*
 * Switches the bottom-bar tab of the current activity to the requested index. It resolves the
 * loader, its instance and then the current activity in that order, and fails with a message key
 * at the first missing step.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarChangeTabInput
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

internal class ChangeTabLambda(
    private val holder: InstanceHolder,
    private val input: BottomBarChangeTabInput,
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        val loader = holder.loaderRef.get() as MachineLoader? ?: throw Exception("SuperApp.instance.disposed")
        val mainInstance = SuperAppInstance.get(loader.instanceId)
        val activity = mainInstance.currentActivity()
        val tabActivity = if (activity is EitriBottomTabViewActivity) activity else throw Exception("changeTab.error.methodBeingUsedOutsideOfBottomBar")
        val content = tabActivity.bottomTab?.layout?.menuFragment ?: throw Exception("changeTab.error.failedToGetEitriBottomTabView")
        // A null index returns null only after the activity and menu checks have passed, so those
        // checks still throw first.
        val index = input.index ?: return null
        return try {
            val previousTab = tabActivity.selectedTab
            // The content is switched only when this returns true; otherwise the call succeeds
            // without touching the content.
            val moved = tabActivity.reportSelectedItem(index)
            if (moved) {
                try {
                    content.changeCurrentTab(ChangeCurrentTabOptions(index))
                } catch (e: Exception) {
                    // Restore the previous selection when the tab content could not switch.
                    tabActivity.reportSelectedItem(previousTab)
                    throw e
                }
            }
            Unit
        } catch (e: Exception) {
            // Every failure inside the try, including the rethrown one, is wrapped with a
            // changeTab.error prefix, so its original exception type is lost.
            throw Exception("changeTab.error: ${e.message}")
        }
    }
}
