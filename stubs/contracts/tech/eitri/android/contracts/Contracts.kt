// Stand-in for the maker's separate contracts module (tech.eitri.android.contracts), which can't be
// had here: the types that the SDK and its modules share, with only the members the SDK calls and
// the two that it hands a module (its Android context and the current activity).
package tech.eitri.android.contracts

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The version a module declares; pages call its methods under it. */
data class ModuleVersion(val value: String)

/** What a module sees of the host at run time. */
interface AppContext {
    fun androidContext(): Context
    fun currentActivity(): Activity?
}

/** Given to a module when it starts, so that it can expose its methods under its namespace. */
interface EitriContextProvider {
    fun context(): AppContext
    fun exposeMethod(methodName: String, handler: suspend (params: Any?) -> Any?)
}

/** A native module that pages call through the bridge. */
interface EitriModule {
    fun namespace(): String
    fun version(): ModuleVersion
    fun start(provider: EitriContextProvider)
}

/** Where modules are registered, under their own namespace or the given one. */
interface EitriModuleRegistry {
    fun register(module: EitriModule, namespace: String?)
}

/** An activity that hands the result of an activity it started to the handler registered for its request code. */
interface ActivityResultHandler {
    fun registerActivityResultHandler(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit)
    fun unregisterActivityResultHandler(requestCode: Int)
}
