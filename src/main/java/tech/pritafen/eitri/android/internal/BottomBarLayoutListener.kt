/*
 * Reports the bottom bar's measured height to the host's delegate once, after its first global
 * layout pass.
 */
package tech.pritafen.eitri.android.internal

import android.view.ViewTreeObserver

internal class BottomBarLayoutListener(
  private val host: CustomBottomTabUI
) : ViewTreeObserver.OnGlobalLayoutListener {

  override fun onGlobalLayout() {
    host.bottomBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
    host.delegate?.reportSafeArea(host.bottomBar.height)
  }
}
