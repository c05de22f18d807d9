/*
 * Bundles a coroutine Job, an atomic cancel flag and a deferred ready signal per stream.
 */
package tech.pritafen.eitri.android.internal

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

internal data class StreamHandle(
    val job: Job,
    val cancelled: AtomicBoolean,
    val readySignal: CompletableDeferred<Any?>
)
