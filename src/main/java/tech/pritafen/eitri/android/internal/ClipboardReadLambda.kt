@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import android.content.ClipboardManager
import android.content.Context
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend lambda that reads the clipboard's first item as text. */
internal class ClipboardReadLambda(
    val holder: SuperAppWeakRefHolder,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {

    override fun invokeSuspend(o: Result<Any?>): Any? {
        // Throws when the instance is disposed, before the clipboard is touched.
        val context = ContextProviderHolder.instance
            .getOrCreateContext(
                holder.superAppRef.get()?.instanceId ?: throw Exception("SuperApp.instance.disposed"),
            ).context() as Context
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Null when nothing is on the clipboard.
        val item = clipboard.primaryClip?.getItemAt(0)
        // toString on a null value gives the text "null"; an empty clipboard or a non-text item
        // returns that string, not null.
        return item?.text.toString()
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        ClipboardReadLambda(holder, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val lambda = create(a1, a2 as Continuation<*>) as ClipboardReadLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
