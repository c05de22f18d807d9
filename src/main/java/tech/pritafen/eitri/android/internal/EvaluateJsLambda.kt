/*
 * Runs a script in a given web-flow activity's web view, or does nothing and returns Unit when
 * there is no web view.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.views.EitriWebFlowActivity

internal class EvaluateJsLambda(
    private val activity: EitriWebFlowActivity,
    private val script: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit =
        activity.webView?.evaluateJavascript(script, null) ?: Unit
}
