/*
 * Adapts a suspend function over SharedMethodParams into a scope-taking function that calls it
 * with fixed params and returns its result.
 */
package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.CoroutineScope
import tech.pritafen.eitri.android.publicModels.SharedMethodParams

internal class SharedMethodLambda(
    private val function: suspend (SharedMethodParams) -> Any?,
    private val params: SharedMethodParams,
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? = function(params)
}
