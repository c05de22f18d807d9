/*
 * Contract for a custom tab bar view: implementers must handle visibility, scroll direction
 * changes and a delegate, while tab switching and badge updates are optional.
 */
package tech.pritafen.eitri.android.customNavigation

import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput
import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel

interface EitriCustomTabUI {
    @Throws(Exception::class)
    fun changeVisibility(show: Boolean)
    @Throws(Exception::class)
    fun scrollDirectionChanged(directionChangeInfos: ScrollDirectionChangedModel)
    fun receiveDelegate(delegate: EitriTabViewDelegate)

    @Throws(Exception::class)
    fun changeCurrentTab(changeCurrentTabOptions: ChangeCurrentTabOptions): Unit {
        throw Exception("changeTab.not.implemented")
    }

    @Throws(Exception::class)
    fun updateTabBadge(updateTabBadgeInput: BottomBarUpdateTabBadgeInput): Unit {
        throw Exception("updateTabBadge.not.implemented")
    }
}
