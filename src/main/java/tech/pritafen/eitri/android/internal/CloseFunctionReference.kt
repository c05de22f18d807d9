/*
 * A no-argument function that, when called, runs the close lambda for the host fragment in a
 * coroutine on the main dispatcher.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CloseFunctionReference(
    private val host: EitriAppLoaderFragment,
) : () -> Unit {
    override fun invoke() {
        EitriAppLoaderFragment.gsonLazy
        val scope = CoroutineScope(Dispatchers.Main)
        scope.launch {
            SuperAppCloseLambda(host).invoke()
        }
    }
}
