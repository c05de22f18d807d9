package tech.pritafen.eitri.android.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tech.pritafen.eitri.android.internal.LocalPushReceiveCoroutine

class LocalPushNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Declared outside the try so the catch can still finish a broadcast whose goAsync()
        // already succeeded.
        var pending: PendingResult? = null

        // Tolerate any throwable here, not just Exception: onReceive runs on the main thread, and
        // an uncaught Error at this point would kill the application process.
        try {
            // goAsync() keeps the broadcast alive while the work runs off the main thread.
            val result: PendingResult = goAsync() ?: return
            pending = result

            // The application context outlives onReceive, so it is the one handed to the
            // coroutine.
            val appContext: Context = context.applicationContext

            // The dispatch runs on Dispatchers.IO so the main thread is not blocked.
            CoroutineScope(Dispatchers.IO).launch(
                block = LocalPushReceiveCoroutine(this, intent, appContext, result)
            )
        } catch (t: Throwable) {
            Log.e("LocalPushNotifReceiver", "LocalPushNotificationReceiver.onReceive.dispatchFailed", t)
            // finish() is wrapped so a second failure cannot escape onReceive.
            runCatching { pending?.finish() }
        }
    }

    companion object {
        @JvmField
        var dispatchCount = 0
    }
}
