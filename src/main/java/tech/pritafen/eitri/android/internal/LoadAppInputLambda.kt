@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend lambda that passes the app id and the fragment's loader input to the context provider. */
internal class LoadAppInputLambda(
    val appId: String,
    val fragment: EitriAppLoaderFragment,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    override fun invokeSuspend(o: Result<Any?>): Any? {
        // loaderInput is read when this runs, not when the lambda was created, so later changes to
        // the fragment are seen.
        ContextProviderHolder.instance.checkAndRecover(appId, fragment.loaderInput)
        // Returns Unit whatever the check does, unless it throws.
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        LoadAppInputLambda(appId, fragment, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val lambda = create(a1, a2 as Continuation<*>) as LoadAppInputLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
