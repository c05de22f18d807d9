/*
 * Keeps the Android-side state of one machine instance: the application context captured at
 * configuration, the player activity now on screen and a callback waiting for the next player. The
 * activity is held weakly, so it can vanish on its own. Setting a non-null activity hands it to
 * the callback that waitForNextPlayer last registered.
 */
package tech.pritafen.eitri.android

import android.app.Activity
import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import tech.pritafen.eitri.android.views.EitriAppLoaderFragment

class EitriMachineContext(var instanceId: String) {
    var androidContextFromConfigure: Context? = null
    private var lastPlayerActivity: Activity? = null
    /**
     * Weak so a destroyed activity can be collected; the getter then yields null and
     * getAndroidUIContext throws.
     */
    private var currentPlayerActivityInnerRef: WeakReference<Activity?> = WeakReference(null)
    var currentPlayerActivity: Activity?
        get() {
            return currentPlayerActivityInnerRef.get()
        }
        set(value) {
            lastPlayerActivity = null
            currentPlayerActivityInnerRef = WeakReference(value)
            // Setting null never triggers the callback, and firing does not clear it.
            nextPlayerSetCallback?.let { callback ->
                value?.let {
                    println("EitriMachineContext.waitForNextPlayer.resolved ($instanceId)")
                    callback(it)
                }
            }
        }
    var currentFragment: EitriAppLoaderFragment? = null
    var appBundleId: String? = null
    var superApp: SuperApp? = null

    var nextPlayerSetCallback: ((Activity) -> Unit)? = null

    fun extractAppContextInfos(context: Context) {
        // Only the first call takes effect; once the bundle id is set, later contexts are ignored.
        if (appBundleId != null) return
        appBundleId = context.packageName
        androidContextFromConfigure = context
    }

    fun getAndroidContext(): Context {
        return androidContextFromConfigure ?: run {
            println("EitriMachineContext.getAndroidContext.error.instanceId ($instanceId)")
            Log.d("recoverState", "EitriMachineContext.getAndroidContext.error.instanceId ($instanceId)")
            throw Exception("android.context.not.found")
        }
    }

    fun getAndroidUIContext(): Context {
        return currentPlayerActivity ?: run {
            println("EitriMachineContext.getAndroidUIContext.error.instanceId ($instanceId)")
            throw Exception("android.ui.context.not.found")
        }
    }

    /**
     * Replaces any earlier callback. It is held until replaced, as its caller keeps no other
     * reference to it.
     */
    fun waitForNextPlayer(callback: (Activity) -> Unit) {
        nextPlayerSetCallback = callback
    }
}
