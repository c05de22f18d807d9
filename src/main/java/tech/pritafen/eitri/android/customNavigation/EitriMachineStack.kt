/*
 * Keeps the running EitriMachine replicas in a push-ordered stack, with maps from registration id
 * to machine and to level, and creates and runs new replicas for shared-method calls. Replicas are
 * cloned from the top ROOT machine or the first pushed one. Each is registered with a level and
 * removed again by an on-stop listener. createReplicaAndRunFromExposedMethods reads options from
 * the call's JSON data and checks that the caller is the visible one. It then either stacks an
 * INNER replica inside the bottom-tab host or runs a ROOT replica full screen. If the run fails,
 * the replica's player resources are freed and its entries dropped before the exception is
 * rethrown.
 */
package tech.pritafen.eitri.android.customNavigation

import android.util.Log
import java.util.Stack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.eitri.android.EitriMachine
import tech.pritafen.eitri.android.internal.ShowStackedFragment
import tech.pritafen.eitri.android.publicModels.RunInput
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

/**
 * A simple in-memory store for the currently running [EitriMachine] instances.
 *
 * Duplicate prevention is based on the id a machine is registered under: the
 * alternative id when one is given, otherwise the eitri machine instance id.
 *
 * [peek] is the top root-level machine; [verifyCanOpenNativeView] rejects a
 * call from a machine that is not on top of the native stack.
 */
class EitriMachineStack(defaultEitriMachineInstance: EitriMachine?) {
    /**
     * Holds every registered machine in push order; peek and pop filter it down to ROOT entries,
     * so INNER machines sit here without ever becoming the top.
     */
    private val stack = Stack<EitriMachine>()
    /**
     * Keyed by registration id, which is the alternative id when one was given, otherwise
     * instanceId; get() reads from here.
     */
    private val map = HashMap<String, EitriMachine>()
    /**
     * Keyed by registration id, but levelOf looks entries up by instanceId, so a machine
     * registered under a different alternative id finds no entry and counts as ROOT.
     */
    private val levels = HashMap<String, EitriMachineLevel>()

    /**
     * The default machine is stored as ROOT without an on-stop listener, so stopping it never
     * takes it out of these collections.
     */
    init {
        defaultEitriMachineInstance?.let {
            stack.push(it)
            map[it.instanceId()] = it
            levels[it.instanceId()] = EitriMachineLevel.ROOT
        }
    }

    private fun levelOf(eitriMachine: EitriMachine): EitriMachineLevel {
        return levels[eitriMachine.instanceId()] ?: EitriMachineLevel.ROOT
    }

    private fun rootLevelMachines(): List<EitriMachine> {
        return stack.filter { levelOf(it) == EitriMachineLevel.ROOT }
    }

    /**
     * Runs from on-stop listeners and from failed-run cleanup; the stack entry is dropped only
     * when the map held the id, so an unknown id leaves the stack unchanged.
     */
    private fun remove(instanceId: String) {
        Log.d("EitriMachineStack", "state.remove($instanceId)")
        val eitriMachine = map.remove(instanceId)
        levels.remove(instanceId)
        val success = eitriMachine != null && stack.remove(eitriMachine)
        Log.d("recoverState", "state.remove($instanceId) success($success)")
        Log.d("EitriMachineStack", "state.remove new size (${stack.size})")
    }

    /**
     * Throws NoSuchElementException when no ROOT machine exists, for example with a null default
     * and nothing registered yet.
     */
    fun peek(): EitriMachine {
        return rootLevelMachines().last()
    }

    /**
     * Never removes the last ROOT machine and never stops anything: with ROOT machines [A, B] it
     * removes and returns B, with [A] it returns A and A stays.
     */
    fun pop(): EitriMachine {
        val levelsMachines = rootLevelMachines()
        if (levelsMachines.size > 1) {
            val eitriMachine = levelsMachines.last()
            stack.remove(eitriMachine)
            map.remove(eitriMachine.instanceId())
            levels.remove(eitriMachine.instanceId())
            return eitriMachine
        }
        return levelsMachines.last()
    }

    /**
     * Allowed only when the caller is on top of the native stack. The check is
     * skipped when there is no caller identity.
     */
    private fun verifyCanOpenNativeView(callerInstanceId: String?) {

        if (callerInstanceId == null) {
            Log.w(
                "EitriMachineStack",
                "verifyCanOpenNativeView: no caller instance id; skipping the on-top check"
            )
            return
        }
        // Reads the machine id of the currently shown player activity through its weak reference;
        // any missing link in the chain gives null.
        val visibleSuperAppId = EitriAppBasePlayerActivity.activityRef
            ?.get()
            ?.getCurrentEitriMachineContext()
            ?.instanceId

        if (visibleSuperAppId == null) {
            // Nothing visible to compare against.
            return
        }

        if (visibleSuperAppId != callerInstanceId) {
            Log.w(
                "EitriMachineStack",
                "verifyCanOpenNativeView: caller is NOT on top of the native stack " +
                    "caller($callerInstanceId) visible($visibleSuperAppId)"
            )
            throw Exception("notOnTopToOpen")
        }
    }

    /**
     * Stacks a replica inside the bottom-tab host, on top of the selected
     * tab's page: the replica runs in a frame and its fragment is shown there
     * on the main thread.
     *
     * With `replace`, the machine on top of the selected tab is stopped first.
     */
    private suspend fun createReplicaAndStackOnBottomTabHost(
        host: EitriBottomTabViewActivity,
        slug: String?,
        workspaceId: String?,
        initParams: JSONObject?,
        replace: Boolean
    ): EitriMachine {
        // The tab is read before any stop, so the new fragment is shown on the tab that was
        // selected when the call came in.
        val tab = host.selectedTab
        if (replace) {
            val top = host.stackedNavigation.topFor(tab)?.eitriMachine
            if (top != null) {
                top.stop()
            } else {
                Log.w(
                    "EitriMachineStack",
                    "replace ignored: nothing stacked on tab $tab"
                )
            }
        }
        // Cloned from peek() and registered as INNER, so this replica never becomes the result of
        // peek or pop.
        val eitriMachine = createReplicaInstance(level = EitriMachineLevel.INNER)
        try {
            val runInput = RunInput(
                context = host,
                workspaceId = workspaceId,
                slug = slug,
                initParams = initParams,
            )
            val runOutput = eitriMachine.runInFrame(runInput)
            // Showing the fragment has to happen on the main thread, while runInFrame runs on the
            // caller's dispatcher.
            withContext(Dispatchers.Main) {
                ShowStackedFragment(
                    activity = host,
                    index = tab,
                    machine = eitriMachine,
                    fragment = runOutput.fragment,
                ).run()
            }
        } catch (e: Exception) {
            Log.e("EitriMachineStack", "Error running eitri machine on bottom tab host", e)
            // Same cleanup as the full-screen path: free player resources and drop the
            // registration, then rethrow to the caller.
            eitriMachine.superApp.freePlayerResources()
            remove(eitriMachine.instanceId())
            throw e
        }
        return eitriMachine
    }

    fun get(id: String): EitriMachine? {
        return map[id]
    }

    /**
     * Returns a copy, so later pushes or removals do not change a list already handed out.
     */
    fun all(): List<EitriMachine> {
        return stack.toList()
    }

    suspend fun createReplicaInstance(
        level: EitriMachineLevel = EitriMachineLevel.ROOT
    ): EitriMachine {
        val last = peek()
        return createReplicaFrom(last, level = level)
    }

    suspend fun createReplicaInstanceFromRoot(): EitriMachine {
        // first() is the earliest pushed machine whatever its level; on an empty stack it throws.
        val last = stack.first()
        return createReplicaFrom(last)
    }

    internal suspend fun createReplicaFrom(
        eitriMachine: EitriMachine,
        alternativeId: String? = null,
        level: EitriMachineLevel = EitriMachineLevel.ROOT
    ): EitriMachine {
        val eitriMachineInstance = eitriMachine.createReplica()
        register(eitriMachineInstance, alternativeId, level)
        return eitriMachineInstance
    }

    internal fun register(
        eitriMachine: EitriMachine,
        alternativeId: String? = null,
        level: EitriMachineLevel = EitriMachineLevel.ROOT,
    ) {
        // With alternativeId "checkout" the key is "checkout" even though instanceId differs; a
        // key already present makes this a silent no-op, with no second listener added.
        val eitriMachineId = alternativeId ?: eitriMachine.instanceId()
        if (map.containsKey(eitriMachineId)) {
            return
        }
        stack.push(eitriMachine)
        map[eitriMachineId] = eitriMachine
        levels[eitriMachineId] = level
        // The listener receives the stopped machine's id and deletes its entries through remove.
        eitriMachine.addOnStopListener {
            remove(it)
        }
        Log.d(
            "EitriMachineStack",
            "state.register($eitriMachineId) level($level) new size(${stack.size})"
        )
    }

    suspend fun createReplicaAndRunFromExposedMethods(
        sharedMethodParams: SharedMethodParams
    ): EitriMachine {
        // Missing keys become null or false; a key holding a value of the wrong type makes the
        // org.json getter throw JSONException before the caller check runs.
        val slug = if (sharedMethodParams.data.has("slug")) {
            sharedMethodParams.data.getString("slug")
        } else {
            null
        }
        val workspaceId = if (sharedMethodParams.data.has("workspaceId")) {
            sharedMethodParams.data.getString("workspaceId")
        } else {
            null
        }
        val initParams = if (sharedMethodParams.data.has("initParams")) {
            sharedMethodParams.data.getJSONObject("initParams")
        } else {
            null
        }
        val replace = if (sharedMethodParams.data.has("replace")) {
            sharedMethodParams.data.getBoolean("replace")
        } else {
            false
        }
        val preserveBottomNavigation = if (sharedMethodParams.data.has("preserveBottomNavigation")) {
            sharedMethodParams.data.getBoolean("preserveBottomNavigation")
        } else {
            false
        }
        // Runs before anything is stopped or created, so a rejected caller leaves the stack
        // unchanged.
        verifyCanOpenNativeView(sharedMethodParams.callerEitriMachineInstanceId)
        val androidUIContext = sharedMethodParams.androidUIContext
        val bottomTabHost = androidUIContext as? EitriBottomTabViewActivity
        // preserveBottomNavigation applies only when the UI context is a bottom-tab activity;
        // otherwise the call falls through to the full-screen path.
        if (preserveBottomNavigation && bottomTabHost != null) {
            return createReplicaAndStackOnBottomTabHost(
                host = bottomTabHost,
                slug = slug,
                workspaceId = workspaceId,
                initParams = initParams,
                replace = replace
            )
        }
        if (replace) {
            if (bottomTabHost == null) {
                // Swap: the top root-level machine stops before the
                // replacement is created.
                peek().stop()
            } else {
                // Opened from a bottom tab view: stopping `peek()` here would
                // stop the host's own machine while its view is still bound,
                // so replace is ignored.
                Log.w(
                    "EitriMachineStack",
                    "replace ignored: full screen open from a bottom tab view"
                )
            }
        }
        // Registered as ROOT, so after a successful run this replica is what peek() returns.
        val eitriMachine = createReplicaInstance()
        try {
            val runInput = RunInput(
                context = sharedMethodParams.androidUIContext,
                workspaceId = workspaceId,
                slug = slug,
                initParams = initParams,
            )
            // Unlike the bottom-tab path, this runs with the caller's UI context and shows no
            // fragment itself.
            eitriMachine.run(runInput)
        } catch (e: Exception) {
            Log.e("EitriMachineStack", "Error running eitri machine", e)
            eitriMachine.superApp.freePlayerResources()
            remove(eitriMachine.instanceId())
            throw e
        }
        return eitriMachine
    }
}
