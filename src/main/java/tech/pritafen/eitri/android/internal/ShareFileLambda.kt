@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import tech.pritafen.eitri.android.service.model.ShareFileInput

/** Suspend lambda that shares the file described by a [ShareFileInput]. */
internal class ShareFileLambda(
    val service: FileService,
    val input: ShareFileInput,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    /**
     * Whatever share returns becomes this lambda's result.
     */
    override fun invokeSuspend(o: Result<Any?>): Any? = service.fileSharer.share(input.fileName, input.shared)

    /**
     * The first argument is ignored; only the captured service and input go into the copy.
     */
    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        ShareFileLambda(service, input, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        // Each call runs a new copy bound to a2, so one instance can be invoked many times.
        val lambda = create(a1, a2 as Continuation<*>) as ShareFileLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
