/*
 * Runs as a two-argument suspend lambda that hands one raw bridge message to the dynamic-method
 * callback held in the loader's method registry. create copies the captured loader, bridge input
 * and app context onto a new continuation. invoke runs that copy at once with a successful Unit
 * result, so the body never suspends and the first argument is ignored.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.publicModels.DynamicMethodAddressableMessage
import tech.pritafen.eitri.android.service.model.BridgeMessageInput

/** Suspend lambda that forwards a raw bridge message to the registered dynamic-method callback. */
internal class DynamicMessageLambda(
    val superApp: MachineLoader,
    val input: BridgeMessageInput,
    val appContext: EitriAppContext,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    override fun invokeSuspend(o: Result<Any?>): Any? {
        val callback = superApp.methodRegistry.dynamicMessageCallback ?: return Unit
        // The instance id is read while the arguments are built, so a cleared super-app reference
        // throws and the callback is never called.
        callback.invoke(
            DynamicMethodAddressableMessage(
                input.promiseId,
                appContext.slug,
                input.rawMessageFromBridge,
                (superApp.methodRegistry.superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")).instanceId,
            ),
        )
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        DynamicMessageLambda(superApp, input, appContext, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val lambda = create(a1, a2 as Continuation<*>) as DynamicMessageLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
