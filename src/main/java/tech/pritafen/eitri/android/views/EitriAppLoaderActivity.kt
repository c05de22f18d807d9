/*
 * Hosts the loader fragment for one machine instance, whose id arrives as an intent extra and is
 * resolved through InputCache. onCreate sets instanceId, attaches this activity to the machine
 * context, builds the layout and fragment, and then attaches window listeners. Any failure in that
 * sequence restarts the app and finishes this activity. instanceId is the shared state:
 * getCurrentEitriMachineContext returns null until it is set, and onDestroy uses it to free player
 * resources.
 */
package tech.pritafen.eitri.android.views

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import tech.pritafen.eitri.android.EitriMachineContext
import tech.pritafen.eitri.android.EitriMachineContextManager
import tech.pritafen.eitri.android.internal.EitriRestarter
import tech.pritafen.eitri.android.internal.InputCache
import tech.pritafen.eitri.eitri_android.R

class EitriAppLoaderActivity : EitriAppBasePlayerActivity() {

    companion object {
        fun applyImeInsetPadding(view: View, compat: WindowInsetsCompat): WindowInsetsCompat {
            val imeInsets = compat.getInsets(WindowInsetsCompat.Type.ime())
            val navBarInsets = compat.getInsets(WindowInsetsCompat.Type.systemBars())
            // System bar height is subtracted so the padding covers only the part of the keyboard
            // above them; with a keyboard inset of 800 and bars of 48 the padding is 752, and with
            // the keyboard hidden max(0, 0 - 48) clamps it to 0.
            val bottomPadding = max(0, imeInsets.bottom - navBarInsets.bottom)
            view.setPadding(0, 0, 0, bottomPadding)
            // The insets are returned unconsumed, so child views still receive them.
            return compat
        }
    }

    /**
     * Stays null if onCreate fails before reading the cached data, and the error logs then show
     * null.
     */
    var instanceId: String? = null

    // Looked up without creating it, so a machine lost with its process can still be recovered.
    override fun getCurrentEitriMachineContext(): EitriMachineContext? =
        instanceId?.let { EitriMachineContextManager.getOptionalInstance(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            val id = intent.getStringExtra("paramEitriMachineInstanceId")
                ?: throw Exception("EitriAppLoaderActivity.empty.instanceId")

            val inputData = InputCache.get(applicationContext, id)
                ?: throw Exception("EitriAppLoaderActivity.cache.miss")

            Log.d("recoverState", "EitriAppLoaderActivity.onCreate (" + inputData.EITRI_MACHINE_INSTANCE_ID + ")")
            // The id is taken from the cached input data, not from the intent extra used for the
            // lookup.
            instanceId = inputData.EITRI_MACHINE_INSTANCE_ID

            val machine = getCurrentEitriMachineContext()
            // With no live machine, the fragment is still loaded and no activity is attached to a
            // machine.
            if (machine != null) {
                machine.currentPlayerActivity = this
            }

            loadMainFragment()

            // The keyboard listener is attached once the content view exists; a listener from an
            // earlier activity is moved here.
            initPostWindowRenderEventListeners()
        } catch (_: Exception) {
            Log.e("recoverState", "EitriAppLoaderActivity.onCreate.error (" + instanceId + ")")
            finishWithIllegalState()
        }
    }

    fun finishWithIllegalState() {
        Log.e("recoverState", "EitriMachineContext.illegal.state.EitriAppLoaderActivity (" + instanceId + ")")
        // The restart is requested before finish, so closing this activity is not the last thing
        // the user sees.
        EitriRestarter.restartApp(applicationContext)
        finish()
    }

    fun loadMainFragment() {
        setContentView(R.layout.activity_eitri_app_loader)

        // The callback is registered each time this method runs.
        onBackPressedDispatcher.addCallback(onBackPressedCallback)

        val rootLayout = findViewById<View>(R.id.root_layout)
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, ::applyImeInsetPadding)

        val existing = supportFragmentManager.findFragmentById(R.id.fl_app_loader_fragment)

        // After recreation the fragment manager has already restored the fragment, and replacing
        // it would build a fresh fragment and discard the restored one.
        if (existing == null) {
            Log.d("recoverState", "EitriAppLoaderActivity.loadMainFragment.fresh (" + instanceId + ")")
            // commitAllowingStateLoss does not throw if state has already been saved, at the cost
            // of losing this transaction if the state is restored later.
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_app_loader_fragment, EitriAppLoaderFragment())
                .commitAllowingStateLoss()
        } else {
            Log.d("recoverState", "EitriAppLoaderActivity.loadMainFragment.reuseRestored (" + instanceId + ")")
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Native resources are freed only when the activity really ends, not when closeNativeView
        // has already freed them or it is recreated for a configuration change.
        if (isOnIntentionalFinish || isChangingConfigurations) return

        val machine = getCurrentEitriMachineContext()
        // With no machine or no superApp, nothing is freed.
        machine?.superApp?.freePlayerResources()
        finish()
    }
}
