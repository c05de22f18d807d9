/*
 * Passes the input code to injectJs on the running web-flow activity, found through a static
 * reference, and fails with a message key when none is held.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.service.model.WebFlowInjectJsInput
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

internal class InjectJsLambda(
    private val input: WebFlowInjectJsInput,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
        val activity = EitriWebFlowActivity.currentInstance.get()
            ?: throw Exception("WebFlowService.webFlow.not.running")
        activity.injectJs(input.code)
        return Unit
    }
}
