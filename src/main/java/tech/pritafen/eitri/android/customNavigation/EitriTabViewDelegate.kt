package tech.pritafen.eitri.android.customNavigation

/** What a tab UI tells the bottom tab view activity that hosts it. */
interface EitriTabViewDelegate {
    /** The user picked the tab at [position]; false when the tab view did not move to it. */
    fun reportSelectedItem(position: Int): Boolean

    /** The height the tab UI takes at the bottom of the screen. */
    fun reportSafeArea(height: Int)
}
