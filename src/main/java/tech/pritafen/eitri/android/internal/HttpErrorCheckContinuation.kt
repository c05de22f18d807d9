/*
 * Continuation that resumes HttpService.checkHttpErrors. On resume it stores the incoming result,
 * sets the sign bit of label, and calls the check again with two nulls, false and itself. The
 * config and response fields start as null.
 */
package tech.pritafen.eitri.android.internal

import io.ktor.client.statement.HttpResponse
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import tech.pritafen.eitri.android.service.HttpService
import tech.pritafen.eitri.android.service.model.HttpConfig

private class HttpErrorCheckContinuation(
    private val service: HttpService,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var config: HttpConfig? = null
    var response: HttpResponse? = null
    var result: Any? = null
    var label: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        return service.checkHttpErrors(
            null,
            null,
            false,
            this,
        )
    }
}
