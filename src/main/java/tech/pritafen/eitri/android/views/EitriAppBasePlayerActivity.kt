/*
 * Hosts an Eitri machine context in an Android activity and turns platform callbacks into events
 * and resumed coroutines. Lifecycle changes, keyboard toggles, back presses and accelerometer
 * shakes are forwarded to the super app's message processor of whatever context
 * `getCurrentEitriMachineContext` returns; each path does nothing when that is null. Permission
 * requests, document picks, web flows, camera captures and exact-alarm checks hand their outcome
 * to suspended callers through `CancellableContinuation` fields, which `onActivityResult` and
 * `onRequestPermissionsResult` resume by request code. `onDestroy` cancels all five continuation
 * fields so callers do not stay suspended after the activity is gone.
 */
package tech.pritafen.eitri.android.views

import java.lang.ref.WeakReference
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.suspendCancellableCoroutine
import tech.eitri.android.contracts.ActivityResultHandler
import tech.pritafen.eitri.android.EitriMachineContext
import tech.pritafen.eitri.android.service.CameraService
import tech.pritafen.eitri.android.service.NotificationService
import tech.pritafen.eitri.android.service.WebFlowService
import tech.pritafen.eitri.android.service.model.CameraPermissionResponse
import tech.pritafen.eitri.android.service.model.CameraPermissionStatus
import tech.pritafen.eitri.android.service.model.NotificationPermissionOutput
import tech.pritafen.eitri.android.service.model.NotificationPermissionStatus
import tech.pritafen.eitri.android.service.model.WebFlowActivityResultExtraModel
import tech.pritafen.eitri.android.service.model.WebFlowOutput
import tech.pritafen.eitri.android.service.model.appListeners.AppListenerCommonKeys
import tech.pritafen.eitri.android.service.model.appListeners.KeyboardChangeEvent
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.utils.KeyboardUtils
import tech.pritafen.eitri.android.utils.ThemeUtils

@OptIn(ExperimentalCoroutinesApi::class)
abstract class EitriAppBasePlayerActivity : AppCompatActivity(),
    SensorEventListener, ActivityResultHandler {
    public var isOnIntentionalFinish: Boolean = false

    /**
     * Subclasses supply the machine context; every caller here uses a null-safe chain and skips
     * its work when this returns null.
     */
    abstract fun getCurrentEitriMachineContext(): EitriMachineContext?

    private var requestPermissionCallback: ((Map<String, Boolean>) -> Unit)? = null

    /**
     * Assigned in onCreate; calling requestPermission before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var permissionRequestLauncher: ActivityResultLauncher<Array<String>>

    /**
     * Resumed in onActivityResult for request code 2019 with the set of picked URIs, empty when
     * the picker did not return RESULT_OK.
     */
    public var documentPickerCallback: CancellableContinuation<Set<Uri>>? = null

    public var webFlowStartCallback: CancellableContinuation<WebFlowOutput>? = null

    /**
     * Resumed on REQUEST_CODE_LOCAL_PUSH with GRANTED or DENIED, depending on exact-alarm
     * scheduling ability.
     */
    public var requestSchedulePermissionCallback: CancellableContinuation<NotificationPermissionOutput>? =
        null

    /**
     * Resumed with true only when the camera activity returns RESULT_OK.
     */
    public var takePictureCallback: CancellableContinuation<Boolean>? = null

    /**
     * Resumed once per camera permission result and then set to null, unlike the other
     * continuation fields.
     */
    public var cameraPermissionCallback: CancellableContinuation<CameraPermissionResponse>? = null

    /** What to do with the result of an activity started for result, by request code. */
    private val activityResultHandlers = HashMap<Int, (Int, Intent?) -> Unit>()

    /**
     * A later registration for the same code replaces the earlier handler; handlers run before the
     * built-in request codes are checked.
     */
    override fun registerActivityResultHandler(requestCode: Int, handler: (resultCode: Int, data: Intent?) -> Unit) {
        activityResultHandlers[requestCode] = handler
    }

    override fun unregisterActivityResultHandler(requestCode: Int) {
        activityResultHandlers.remove(requestCode)
    }

    private lateinit var sensorManager: SensorManager
    private var accelerometer: Sensor? = null
    /**
     * Wall-clock milliseconds of the last reported shake; starting at 0 lets the first shake
     * through.
     */
    private var lastShakeTime: Long = 0

    /**
     * Lets onResume skip the lifecycle notification for the resume that follows creation.
     */
    private var firstAppear: Boolean = true

    companion object {
        const val PARAM_JSON_EITRI_APP_LOADER_INPUT = "paramJsonEitriAppLoaderInput"

        /** The player activity that is in the foreground, or was last. */
        var activityRef: WeakReference<EitriAppBasePlayerActivity>? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        // AndroidX requires registerForActivityResult before the activity is STARTED, hence this
        // happens in onCreate; the callback is cleared after use so one result resumes at most one
        // request.
        this.permissionRequestLauncher = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            requestPermissionCallback?.invoke(it)
            requestPermissionCallback = null
        }

        ThemeUtils.handleDeviceRotationLock(this)
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so the companion reference follows the foreground instance;
        // the weak reference does not keep a destroyed activity alive.
        activityRef = WeakReference(this)
        accelerometer?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
        // The sensor is registered before this early return, so shake detection works from the
        // first resume even though no onResume event is sent then.
        if (firstAppear) {
            firstAppear = false
            return
        }
        val contextMachine = getCurrentEitriMachineContext()
        contextMachine?.superApp?.eitriAppMessageProcessor?.let { eitriAppMessageProcessor ->
            eitriAppMessageProcessor.notifyAppListenerPool(
                AppListenerCommonKeys.onResume,
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Sensor updates stop while paused; onDestroy unregisters again, which is harmless if
        // already unregistered.
        sensorManager.unregisterListener(this)
        val contextMachine = getCurrentEitriMachineContext()
        contextMachine?.superApp?.eitriAppMessageProcessor?.let { eitriAppMessageProcessor ->
            eitriAppMessageProcessor.notifyAppListenerPool(
                AppListenerCommonKeys.onLostUserFocus,
            )
        }
    }

    protected fun statusBarHeight(): Int {
        return ThemeUtils.getStatusBarHeight(resources)
    }

    /**
     * Sends keyboardDidShow or keyboardDidHide to the app; it is added only by
     * initPostWindowRenderEventListeners and removed in onDestroy.
     */
    protected val defaultKeyboardListener: KeyboardUtils.SoftKeyboardToggleListener =
        object : KeyboardUtils.SoftKeyboardToggleListener() {
            override fun onToggleSoftKeyboard(isVisible: Boolean) {
                val contextMachine = getCurrentEitriMachineContext()
                contextMachine?.superApp?.eitriAppMessageProcessor?.let { eitriAppMessageProcessor ->
                    eitriAppMessageProcessor.notifyAppListenerPool(
                        AppListenerCommonKeys.onKeyboardChange,
                        KeyboardChangeEvent(
                            code = if (isVisible) "keyboardDidShow" else "keyboardDidHide"
                        ),
                    )
                }
            }
        }

    val onBackPressedCallback = object : OnBackPressedCallback(
        true,
    ) {
        override fun handleOnBackPressed() {
            // The callback is always enabled, so a back press is consumed even when there is no
            // machine context and this returns early.
            val currentEitriMachine = getCurrentEitriMachineContext() ?: return
            println(
                "EitriBasePlayer.handleOnBackPressed eitriMachine(${currentEitriMachine.instanceId})"
            )
            val eitriAppMessageProcessor =
                currentEitriMachine.superApp?.eitriAppMessageProcessor
            eitriAppMessageProcessor?.sendNavigationBackEventToEitriApp()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        sensorManager.unregisterListener(this)
        KeyboardUtils.removeKeyboardToggleListener(defaultKeyboardListener)
        // Each cancel goes through safeCancel, so an exception from one continuation does not
        // prevent cancelling the rest.
        this.safeCancel(this.documentPickerCallback)
        this.safeCancel(this.webFlowStartCallback)
        this.safeCancel(this.requestSchedulePermissionCallback)
        this.safeCancel(this.takePictureCallback)
        this.safeCancel(this.cameraPermissionCallback)
    }

    /**
     * Until this is called, keyboard visibility changes are not reported to the app.
     */
    fun initPostWindowRenderEventListeners() {
        KeyboardUtils.addKeyboardToggleListener(this, defaultKeyboardListener)
    }

    // Resumes with a suspend block that yields the granted/denied map
    suspend fun requestPermission(permissions: List<String>): suspend () -> Map<String, Boolean> {
        // Only one request can be pending: a new call replaces requestPermissionCallback, and the
        // launcher result goes to whichever callback is stored when it arrives.
        return suspendCancellableCoroutine { continuation ->
            requestPermissionCallback = { permissions ->
                if (!continuation.isCancelled) {
                    // A cancelled caller is not resumed; the empty lambda is the cancellation
                    // handler for a resume that races with cancellation.
                    continuation.resume(suspend { permissions }) {}
                }
            }
            permissionRequestLauncher.launch(permissions.toTypedArray())
        }
    }

    /**
     * A handler registered for 2019 or one of the service codes runs in addition to the built-in
     * handling below, not instead of it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultHandlers[requestCode]?.invoke(resultCode, data)
        if (requestCode == 2019) {
            val files = mutableSetOf<Uri>()
            // A cancelled or failed pick resumes with an empty set rather than an exception.
            if (resultCode != RESULT_OK) {
                this.documentPickerCallback?.resumeWith(Result.success(files))
                return
            }
            // A single pick arrives in data, a multiple pick in clipData; the set collapses a URI
            // that appears in both.
            data?.data?.let {
                files.add(it)
            }
            data?.clipData?.let {
                for (i in 0 until it.itemCount) {
                    val uri = it.getItemAt(i).uri
                    files.add(uri)
                }
            }
            this.documentPickerCallback?.resumeWith(Result.success(files))
        }
        if (requestCode == WebFlowService.REQUEST_CODE_WEB_FLOW) {
            if (resultCode == RESULT_OK) {
                val resultJsonOutput = data?.getStringExtra("EXTRA_WEB_FLOW_OUTPUT")
                // Gson returns null for a missing extra, so webflowActivityResultExtra is null and
                // control falls to the unknown-error failure below.
                val webflowActivityResultExtra =
                    JsonUtils.baseGson.fromJson(
                        resultJsonOutput,
                        WebFlowActivityResultExtraModel::class.java
                    )
                // Success needs both success == true and a non-null output; success == false needs
                // a message; any other combination, and any non-OK result code, ends in
                // "WebFlowService.unknown.error".
                if (webflowActivityResultExtra?.success == true && webflowActivityResultExtra.webFlowOutput != null) {
                    this.webFlowStartCallback?.resumeWith(
                        Result.success(
                            webflowActivityResultExtra.webFlowOutput
                        )
                    )
                    return
                } else if (webflowActivityResultExtra?.success == false && webflowActivityResultExtra.errorMessage != null) {
                    this.webFlowStartCallback?.resumeWith(
                        Result.failure(
                            Exception(webflowActivityResultExtra.errorMessage)
                        )
                    )
                    return
                }
            }
            this.webFlowStartCallback?.resumeWith(
                Result.failure(
                    Exception("WebFlowService.unknown.error")
                )
            )
            // Returning here skips the camera and notification checks for the web flow code.
            return
        }
        if (requestCode == CameraService.CAMERA_SERVICE_CODE) {
            this.takePictureCallback?.resumeWith(Result.success(resultCode == RESULT_OK))
        }

        if (requestCode == NotificationService.REQUEST_CODE_LOCAL_PUSH) {
            val callback = this.requestSchedulePermissionCallback

            // Without a pending caller there is nobody to resume, so the result is dropped.
            if (callback == null) {
                return
            }
            // Exact-alarm scheduling is a user-controlled permission only from Android 12 (API
            // 31); older versions report GRANTED unconditionally.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (alarmManager.canScheduleExactAlarms()) {
                    callback.resumeWith(Result.success(NotificationPermissionOutput(status = NotificationPermissionStatus.GRANTED)))
                } else {
                    callback.resumeWith(Result.success(NotificationPermissionOutput(status = NotificationPermissionStatus.DENIED)))
                }
            } else {
                callback.resumeWith(Result.success(NotificationPermissionOutput(status = NotificationPermissionStatus.GRANTED)))
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CameraService.REQUEST_CAMERA_PERMISSION) {
            // The status is read again from the system rather than from grantResults, so it
            // reflects the current camera permission state.
            this.cameraPermissionCallback?.resumeWith(Result.success(this.handleCameraPermissionRequest(this)))
            this.cameraPermissionCallback = null
        }
    }

    /**
     * Granted gives GRANTED; not granted with a rationale to show gives DENIED, meaning asking
     * again is possible; otherwise BLOCKED, which also covers a permission never requested, since
     * the rationale check returns false in that case too.
     */
    fun handleCameraPermissionRequest(activity: EitriAppBasePlayerActivity): CameraPermissionResponse {
        val cameraAllowed =
            ContextCompat.checkSelfPermission(
                activity,
                android.Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        if (cameraAllowed) {
            return CameraPermissionResponse(CameraPermissionStatus.GRANTED)
        }
        if (!cameraAllowed && ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                android.Manifest.permission.CAMERA
            )
        ) {
            return CameraPermissionResponse(CameraPermissionStatus.DENIED)
        }
        return CameraPermissionResponse(CameraPermissionStatus.BLOCKED)
    }

    /**
     * Each axis is divided by standard gravity and the vector length taken, so a device at rest
     * reads about 1; readings of 0, 9.81 and 29.4 give about 1 and 3 g on two axes and a magnitude
     * near 3.16, which counts as a shake.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            if (it.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                val gX = it.values[0] / SensorManager.GRAVITY_EARTH
                val gY = it.values[1] / SensorManager.GRAVITY_EARTH
                val gZ = it.values[2] / SensorManager.GRAVITY_EARTH

                val gForce = sqrt(gX.pow(2) + gY.pow(2) + gZ.pow(2))

                if (gForce > 3) {
                    val currentTime = System.currentTimeMillis()
                    // Shakes within 1000 ms of the last reported one are ignored without updating
                    // lastShakeTime: after a shake at 5000, one at 5600 is dropped and one at 6001
                    // is reported.
                    if (lastShakeTime + 1000 > currentTime) return
                    
                    lastShakeTime = currentTime
                    getCurrentEitriMachineContext()?.superApp?.notifyOnDeviceShake(this)
                }
            }
        }
    }

    /**
     * Accuracy changes do not affect the shake threshold, so nothing is done here.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * A null continuation is a no-op; any exception from cancel is logged instead of propagating
     * out of onDestroy.
     */
    private fun <T> safeCancel(continuation: CancellableContinuation<T>?) {
        try {
            continuation?.cancel()
        } catch (e: java.lang.Exception) {
            Log.e("EitriAppBasePlayer", "continuation.safeCancel.error", e)
        }
    }

}
