package tech.pritafen.eitri.android.publicModels

import androidx.fragment.app.Fragment

/** A host fragment shown as a tab of the bottom tab view; it gets the tab view as its delegate. */
abstract class EitriTabViewItemCustomFragment : Fragment(), EitriCustomFragmentMessageReceiver {
    var delegate: EitriCustomFragmentDelegate? = null
        private set

    open fun receiveDelegate(delegate: EitriCustomFragmentDelegate) {
        this.delegate = delegate
    }

    override fun onUserTappedActiveTab() {}
}

/** What a custom tab fragment can ask of the bottom tab view. */
interface EitriCustomFragmentDelegate {
    /** Moves to the tab at [position]; false when the tab view did not move to it. */
    fun reportSelectedItem(position: Int): Boolean
}

/** Messages that the bottom tab view sends to a custom tab fragment. */
interface EitriCustomFragmentMessageReceiver {
    fun onUserTappedActiveTab()
}
