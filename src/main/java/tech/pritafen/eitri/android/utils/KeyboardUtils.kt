package tech.pritafen.eitri.android.utils

import android.app.Activity
import tech.pritafen.eitri.android.internal.KeyboardVisibilityListener

/** Tells listeners when the soft keyboard of an activity's window is shown or hidden. */
object KeyboardUtils {
    abstract class SoftKeyboardToggleListener {
        abstract fun onToggleSoftKeyboard(isVisible: Boolean)
    }

    private val attached = HashMap<SoftKeyboardToggleListener, KeyboardVisibilityListener>()

    /** A listener is attached to one activity at a time: adding it again moves it. */
    fun addKeyboardToggleListener(activity: Activity, listener: SoftKeyboardToggleListener) {
        removeKeyboardToggleListener(listener)
        attached[listener] = KeyboardVisibilityListener(activity, listener::onToggleSoftKeyboard)
    }

    fun removeKeyboardToggleListener(listener: SoftKeyboardToggleListener) {
        attached.remove(listener)?.detach()
    }
}
