/*
 * Watches the activity's window layout and passes the first folding feature, or null if none, to
 * OrientationFlowCollector.
 */
package tech.pritafen.eitri.android.internal

import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// kotlin.coroutines.jvm.internal.SuspendLambda<kotlinx.coroutines.CoroutineScope,kotlin.Unit>
internal class WindowLayoutLambda(val activity: ActivityHost) {
    suspend operator fun invoke() {
        // distinctUntilChanged drops repeated equal values so the collector sees only changes, and
        // collect keeps this call suspended while the flow emits.
        WindowInfoTracker
            .getOrCreate(activity)
            .windowLayoutInfo(activity)
            .map { layoutInfo ->
                layoutInfo.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
            }.distinctUntilChanged()
            .collect(OrientationFlowCollector(activity))
    }
}
