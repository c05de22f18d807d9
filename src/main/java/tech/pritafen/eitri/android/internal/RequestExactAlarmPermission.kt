/*
 * Sends the user to the system screen for granting the exact-alarm permission to this app,
 * suspending until the registered request is resumed elsewhere.
 */
package tech.pritafen.eitri.android.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun ActivityHost.requestExactAlarmPermission(): Unit = suspendCancellableCoroutine { continuation ->
    // Only opens the settings screen when no other request is already pending
    if (exactAlarmRequest.tryRegister(continuation)) {
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
            // A "package:" URI with the app's own package name points the settings screen at this
            // app.
            data = Uri.parse("package:" + (this@requestExactAlarmPermission as Context).packageName)
        }
        (this@requestExactAlarmPermission as Activity).startActivityForResult(intent, 2025)
    }
}
