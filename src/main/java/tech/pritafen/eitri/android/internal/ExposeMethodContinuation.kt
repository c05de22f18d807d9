package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import tech.pritafen.eitri.android.publicModels.SharedMethodParams

/**
 * A module's method handler as the bridge calls it: the page's call parameters go to the module's
 * handler and its result comes back. The continuation argument is unused.
 */
internal class ExposeMethodContinuation(
    private val handler: suspend (Any?) -> Any?,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?
) : suspend (SharedMethodParams) -> Any? {
    override suspend fun invoke(params: SharedMethodParams): Any? = handler(params)
}
