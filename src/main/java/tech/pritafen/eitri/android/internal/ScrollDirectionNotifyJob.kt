/*
 * Forwards a scroll-direction change to the bottom tab menu fragment, returning null without any
 * call when the machine, layout or fragment is missing.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

class ScrollDirectionNotifyJob(
    val activity: EitriBottomTabViewActivity,
    val model: ScrollDirectionChangedModel,
) {
    suspend operator fun invoke(): Unit? {
        val machine = activity.tabMachine
        val menuFragment = machine?.layout?.menuFragment
        return menuFragment?.scrollDirectionChanged(model)
    }
}
