/*
 * Turns window layout updates into fold postures and passes each one on to a downstream collector.
 * Every WindowLayoutInfo it receives produces exactly one posture emission.
 */
package tech.pritafen.eitri.android.internal

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

internal class FoldStateMapper(
    private val collector: FlowCollector<FoldPosture>
) : FlowCollector<WindowLayoutInfo> {
    override suspend fun emit(value: WindowLayoutInfo) {
        // If several folding features are reported, only the first one is used.
        val folding = value.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()

        // Half-opened maps to VerticalFold or HorizontalFold by orientation, and flat maps to
        // Flat. For example, a half-opened vertical hinge gives VerticalFold, while no folding
        // feature or any other state gives NoFold.
        val posture = when {
            folding == null -> FoldPosture.NoFold
            folding.state == FoldingFeature.State.HALF_OPENED -> {
                if (folding.orientation == FoldingFeature.Orientation.VERTICAL) {
                    FoldPosture.VerticalFold
                } else {
                    FoldPosture.HorizontalFold
                }
            }
            folding.state == FoldingFeature.State.FLAT -> FoldPosture.Flat
            else -> FoldPosture.NoFold
        }

        collector.emit(posture)
    }
}
