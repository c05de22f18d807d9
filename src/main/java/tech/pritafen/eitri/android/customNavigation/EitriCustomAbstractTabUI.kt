/*
 * Abstract Fragment base for custom tab UIs whose tab-switch and badge-update overrides simply
 * forward to the EitriCustomTabUI default implementations, so subclasses can override either one.
 */
package tech.pritafen.eitri.android.customNavigation

import androidx.fragment.app.Fragment
import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput

abstract class EitriCustomAbstractTabUI : Fragment(), EitriCustomTabUI {
    @Throws(Exception::class)
    override fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions) {
        super.changeCurrentTab(changeCurrentTabOptions)
    }

    @Throws(Exception::class)
    override fun updateTabBadge(updateTabBadgeInput: BottomBarUpdateTabBadgeInput) {
        super.updateTabBadge(updateTabBadgeInput)
    }
}
