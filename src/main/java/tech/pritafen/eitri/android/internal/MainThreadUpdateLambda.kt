/*
 * Applies the owner's pending input on the main dispatcher, and returns without switching threads
 * when no input is pending.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MainThreadUpdateLambda(
    private val owner: EitriAppLoaderFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val input = owner.pendingInput ?: return
        withContext(Dispatchers.Main, ApplyPendingInputLambda(owner, input))
    }
}
