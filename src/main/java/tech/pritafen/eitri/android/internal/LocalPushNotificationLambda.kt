/*
 * Runs when a local push notification arrives and removes the stored record of the scheduled
 * notification whose key is derived from the payload. As with the other suspend lambdas, invoke
 * copies it onto the given continuation and runs the body once without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package tech.pritafen.eitri.android.internal

import android.util.Log
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import tech.pritafen.eitri.android.receiver.LocalPushNotificationReceiver

internal class LocalPushNotificationLambda(
    val payload: String?,
    val receiver: LocalPushNotificationReceiver,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<Any?, Any?, Any?> {
    override fun invokeSuspend(o: Result<Any?>): Any? {
        // A null payload gives no key, so nothing is removed.
        if (payload != null) {
            val prefs = PreferencesStore.instance
            // Without a preferences store the record stays in place and only a warning is logged.
            if (prefs == null) {
                Log.w("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.storageUnavailable")
            } else {
                prefs.removeString(NotificationChannelHelper.scheduledNotificationKey(payload))
            }
        }
        return Unit
    }

    override fun create(o: Any?, completion: Continuation<*>): Continuation<Any?> =
        LocalPushNotificationLambda(payload, receiver, completion as Continuation<Any?>)

    /** Creates a copy bound to the given continuation and runs it. */
    override fun invoke(a1: Any?, a2: Any?): Any? {
        val lambda = create(a1, a2 as Continuation<*>) as LocalPushNotificationLambda
        return lambda.invokeSuspend(Result.success(Unit))
    }
}
