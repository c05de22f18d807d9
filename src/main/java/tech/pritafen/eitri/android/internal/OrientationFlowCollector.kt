/*
 * Collects fold-posture values and turns each one into a requested screen orientation on the host
 * activity. A closed device is held in user portrait, and every other posture lets the full sensor
 * choose. A new orientation is requested only when it differs from the current one.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

private class OrientationFlowCollector(private val activity: ActivityHost) :
    FlowCollector<FoldPosture> {
    private fun applyOrientation(posture: FoldPosture) {
        // The host must be an Activity, or this cast throws ClassCastException.
        val act = activity as Activity

        // Postures that arrive while the activity is closing are dropped.
        if (act.isFinishing || act.isDestroyed) return

        val desiredOrientation = when (posture) {
            FoldPosture.CLOSED -> ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
            FoldPosture.HALF_OPENED,
            FoldPosture.TABLET,
            FoldPosture.OPENED -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }

        val current = act.requestedOrientation
        if (current != desiredOrientation) {
            OrientationUtils.entries
            Log.d(
                "ThemeUtils",
                "Changing orientation $posture (current requested: $current, desired: $desiredOrientation)"
            )
            act.requestedOrientation = desiredOrientation
        } else {
            OrientationUtils.entries
            Log.d("ThemeUtils", "Orientation already correct for fold state: $posture")
        }
    }

    override suspend fun emit(value: FoldPosture) = applyOrientation(value)
}
