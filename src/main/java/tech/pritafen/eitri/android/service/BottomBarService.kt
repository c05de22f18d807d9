/*
 * Shows or hides the bottom tab bar and switches its selected tab. Each method acts only when the
 * superApp machine context's Android UI context is an EitriBottomTabViewActivity with a non-null
 * customTabUI, and throws an exception with a "changeVisibility" or "changeTab" message prefix
 * otherwise.
 */
package tech.pritafen.eitri.android.service

import android.content.Context
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.customNavigation.EitriCustomAbstractTabUI
import tech.pritafen.eitri.android.models.ChangeCurrentTabOptions
import tech.pritafen.eitri.android.service.model.BottomBarChangeTabInput
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

class BottomBarService(val superApp: SuperApp) {

    fun changeVisibility(show: Boolean) {
        val androidContext = superApp.getEitriMachineContext().getAndroidUIContext()

        if (androidContext is EitriBottomTabViewActivity) {
            val customTabUI = androidContext.customTabUI

            if (customTabUI == null) {
                throw Exception("changeVisibility.error.failedToGetEitriBottomTabView")
            }
            // Failures inside customTabUI are rethrown with the original message appended, so
            // callers see one consistent error prefix.
            try {
                customTabUI.changeVisibility(show)
            } catch (err: Exception) {
                throw Exception("changeVisibility.error: ${err.message}")
            }

        } else {
            throw Exception("changeVisibility.error.methodBeingUsedOutsideOfBottomBar")
        }
    }

    fun changeCurrentTab(bottomBarChangeTabInput: BottomBarChangeTabInput) {
        val androidContext = superApp.getEitriMachineContext().getAndroidUIContext()

        if (androidContext is EitriBottomTabViewActivity) {
            val customTabUI = androidContext.customTabUI

            if (customTabUI == null) {
                throw Exception("changeTab.error.failedToGetEitriBottomTabView")
            }
            try {
                val index = bottomBarChangeTabInput.index
                // A null index makes the call a silent no-op.
                if (index != null) {
                    // The old index is saved so the activity's selection can be rolled back if the
                    // tab UI fails after it was updated.
                    val currentUITab = androidContext.getSelectedTabIdx()

                    // When this returns false, the tab UI is left unchanged and no error is
                    // raised.
                    if (androidContext.reportSelectedItem(index)) {
                        try {
                            customTabUI.changeCurrentTab(ChangeCurrentTabOptions(index))
                        } catch (err: Exception) {
                            // Restore the previously selected tab if the UI change failed
                            androidContext.reportSelectedItem(currentUITab)
                            // The outer catch wraps this, so a message "boom" reaches the caller
                            // as "changeTab.error: boom".
                            throw err
                        }
                    }
                }
            } catch (err: Exception) {
                throw Exception("changeTab.error: ${err.message}")
            }

        } else {
            throw Exception("changeTab.error.methodBeingUsedOutsideOfBottomBar")
        }
    }

}
