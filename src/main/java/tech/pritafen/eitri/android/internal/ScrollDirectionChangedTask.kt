/*
 * Forwards a scroll-direction change to the menu fragment of the activity's bottom tab bar. It
 * does nothing when the tab machines, layout or fragment are missing.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

internal class ScrollDirectionChangedTask(
    private val activity: EitriBottomTabViewActivity,
    private val model: ScrollDirectionChangedModel
) {
    suspend fun scrollDirectionChanged() {
        this.activity.tabMachines?.layout?.menuFragment?.scrollDirectionChanged(this.model)
    }
}
