/*
 * Keeps a stack of eitri apps shown inside one native player activity, with the top entry being
 * the app on screen and the bottom entry the root app. open runs the new app on the current player
 * activity first, then updates the stack. close either closes the native view or pops the top
 * entry and re-runs the entry below it with its saved restoration context. The stack is reset to a
 * single entry on a run, and on a reset-style close.
 */
package tech.pritafen.eitri.android.service

import android.util.Log

import java.util.Stack

import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.models.OpenInput
import tech.pritafen.eitri.android.service.model.CloseCommandOrigin
import tech.pritafen.eitri.android.service.model.CloseEitriAppOptions
import tech.pritafen.eitri.android.views.EitriAppBasePlayerActivity

class EitriAppStackService(private val superApp: SuperApp) {
    /**
     * Each entry keeps a slug, an optional workspaceId and a restorationContext, which are what
     * close and reopenRootApp pass back into InternalRunInput to rebuild that app.
     */
    val stack = Stack<EitriAppOnStack>()
    
    // ************************
    // * SERVICE FUNCTIONS    *
    // ************************

    /// Resets the stack so that it only holds the eitri app that was started by a run.
    fun initStackFromRun(eitriAppOnStack: EitriAppOnStack) {
        stack.clear()
        stack.push(eitriAppOnStack)
    }

    suspend fun open(openInput: OpenInput) {
        /// INVALID CONFIGS
        if (openInput.resetStack && openInput.restorationContext != null){
            // A restoration context is saved onto the current top entry, so combining it with
            // resetStack or replace, which drop that entry, is rejected before anything is opened.
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigResetAndRestorationContext")
        }
        if (openInput.replace && openInput.restorationContext != null){
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigReplaceAndRestorationContext")
        }

        /// FIRST OPEN THE NEW MINIAPP INSIDE THE PLAYER ACTIVITY
        val currentPlayerActivity =
            this.superApp.getEitriMachineContext().currentPlayerActivity
        // Without a player activity nothing is shown, but the stack operations below still run.
        currentPlayerActivity?.let {
            val input = InternalRunInput(
                context = it,
                slug = openInput.slug,
                initParams = openInput.initParams
            )
            superApp.openEitriAppOnCurrentNativeView(runInput = input)
        }

        /// THEN DO THE STACK OPERATIONS
        /// THE LAST REHYDRATION CONTEXT IS PUT IN THE STACK WITH THE LAST MINIAPP
        if (openInput.restorationContext != null) {
            // Pop, edit and push updates the top entry in place; an empty stack skips this.
            val safeCurrentEitriAppOnStack = this.stack.takeIf { it.isNotEmpty() }?.pop()
            if (safeCurrentEitriAppOnStack != null){
                safeCurrentEitriAppOnStack.restorationContext = openInput.restorationContext
                this.stack.push(safeCurrentEitriAppOnStack)
            }
        }
        /// NEXT THE REMOVE
        if (openInput.replace) {
            // Replace drops the current top, so for [A, B] opening C with replace gives [A, C].
            this.stack.takeIf { it.isNotEmpty() }?.pop()
        }
        if (openInput.resetStack) {
            this.stack.clear()
        }
        /// AT THE END THE PUSH NEW
        this.stack.push(EitriAppOnStack(slug = openInput.slug, restorationContext = openInput.initParams))
    }

    suspend fun reload(){
        val fragment = this.superApp.getEitriMachineContext().currentFragment
        if (fragment != null){
            fragment.reload()
        }
    }

    suspend fun close(options: CloseEitriAppOptions? = null) {
        if (options?.closeStack == true && options.resetStack == true) {
            throw Exception("Eitri.EitriAppStackErrors.invalidConfigCloseStackAndResetStack")
        }
        val playerActivity = this.superApp.getEitriMachineContext().currentPlayerActivity
        val visibleActivity = EitriAppBasePlayerActivity.activityRef?.get()
        // A close requested by the app itself is refused when another player activity is visible
        // above this one.
        if (options?.origin === CloseCommandOrigin.EITRI_APP && visibleActivity != null && visibleActivity !== playerActivity) {
            Log.w("EitriAppStackService", "verifyCanCloseNativeView: currentPlayerActivity is NOT on top of native stack")
            throw Exception("notOnTopOfNativeStack")
        }
        if (options?.resetStack == true) {
            reopenRootApp()
            return
        }
        // With zero or one entry there is nothing to go back to, so [A] closes the native view and
        // leaves an empty stack.
        if (this.stack.size < 2 || options?.closeStack == true) {
            this.superApp.closeNativeView()
            this.stack.clear()
        } else{
            // For [A, B], B is popped and A is re-run on the same native view with its
            // restorationContext, which holds what open saved for it.
            val removedEitriAppOnStack = this.stack.pop()
            if (removedEitriAppOnStack != null){
                val stateToRecover = this.stack.peek()
                if (stateToRecover != null){
                    val currentPlayerActivity =
                        this.superApp.getEitriMachineContext().currentPlayerActivity
                    currentPlayerActivity?.let {
                        val input = InternalRunInput(
                            it,
                            stateToRecover.workspaceId,
                            stateToRecover.slug,
                            stateToRecover.restorationContext
                        )
                        superApp.openEitriAppOnCurrentNativeView(runInput = input)
                    }
                }
            }
        }
    }

    private suspend fun reopenRootApp() {
        // firstElement is the bottom of the stack, which is the root app.
        val first = if (stack.isEmpty()) null else stack.firstElement()
        if (first == null) {
            superApp.closeNativeView()
            stack.clear()
            return
        }

        val abstractContext = superApp.getEitriMachineContext().currentPlayerActivity
            ?: throw Exception("Eitri.OpenEitriAppError.ilegalState")
        superApp.openEitriAppOnCurrentNativeView(
            InternalRunInput(
                abstractContext,
                slug = first.slug,
                workspaceId = first.workspaceId,
                initParams = first.restorationContext
            )
        )
        // After the root is reopened, the stack is cut down to that root entry alone.
        stack.clear()
        stack.push(first)
    }
}
