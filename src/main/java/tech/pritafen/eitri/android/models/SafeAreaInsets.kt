/*
 * Top and bottom safe-area insets as integers, with no side insets.
 */
package tech.pritafen.eitri.android.models

data class SafeAreaInsets(
  val top: Int,
  val bottom: Int
)
