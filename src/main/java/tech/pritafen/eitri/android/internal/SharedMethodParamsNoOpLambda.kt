/*
 * Suspend function object that accepts SharedMethodParams and does nothing when invoked.
 */
package tech.pritafen.eitri.android.internal

import tech.pritafen.eitri.android.publicModels.SharedMethodParams

internal class SharedMethodParamsNoOpLambda :suspend (SharedMethodParams) -> Unit {
    /**
     * Ignores params and returns without suspending.
     */
    override suspend fun invoke(params: SharedMethodParams) { }
}
