/*
 * Sets the bottom tab bar's visibility by walking from the weakly held host instance to its
 * context's current activity, then to that activity's menu fragment. Each step that cannot be
 * resolved, and any failure of the change itself, throws an Exception with a fixed error key.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

internal class BottomBarVisibilityContinuation(
    private val holder: InstanceHolder,
    private val visible: Boolean
) {
    suspend fun changeVisibility() {
        val instance = this.holder.instanceReference.get() ?: throw Exception("SuperApp.instance.disposed")
        val context = ContextProvider.getOrCreateContext(instance.instanceId)
        val activity = context.currentActivity()
        if (activity !is EitriBottomTabViewActivity) {
            throw Exception("changeVisibility.error.methodBeingUsedOutsideOfBottomBar")
        }
        val bottomTabView = activity.tabMachines?.layout?.menuFragment
            ?: throw Exception("changeVisibility.error.failedToGetEitriBottomTabView")
        try {
            bottomTabView.changeVisibility(this.visible)
        } catch (e: Exception) {
            throw Exception("changeVisibility.error: ${e.message}")
        }
    }
}
