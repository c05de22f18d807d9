/*
 * Routes bridge calls from a WebView-hosted app to native Android services. invokeMethod matches
 * the message's methodName, parses its JSON args with the shared Gson into a typed input, calls
 * the matching service or helper, and returns that call's result as the answer. The class builds
 * one instance of each service at construction and wires some of them together: the HTTP service
 * is handed to the app HTTP service, and that service and the file service both feed the uploader.
 * The SuperApp is held only through a WeakReference, so every path that needs it goes through
 * getSuperApp(), which throws once the SuperApp has been collected. Calls that touch views,
 * windows or activities switch to the Main dispatcher, and an unknown method name ends in a thrown
 * "method.not.found".
 */
package tech.pritafen.eitri.android.service

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.WebView
import androidx.core.net.toUri
import androidx.webkit.WebViewFeature
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.internal.AddCalendarEventAction
import tech.pritafen.eitri.android.internal.AppStorageService
import tech.pritafen.eitri.android.internal.Base64FileSaver
import tech.pritafen.eitri.android.internal.BottomBarStateLoader
import tech.pritafen.eitri.android.internal.CalendarService
import tech.pritafen.eitri.android.internal.ClipboardCopyCoroutine
import tech.pritafen.eitri.android.internal.ClipboardReadLambda
import tech.pritafen.eitri.android.internal.ContactPicker
import tech.pritafen.eitri.android.internal.DeeplinkChecker
import tech.pritafen.eitri.android.internal.DeviceInfoProvider
import tech.pritafen.eitri.android.internal.ImageUtils
import tech.pritafen.eitri.android.internal.NetworkMonitor
import tech.pritafen.eitri.android.internal.NotifyBifrostLoadContinuation
import tech.pritafen.eitri.android.internal.OpenBrowserAction
import tech.pritafen.eitri.android.internal.OpenDeeplinkLambda
import tech.pritafen.eitri.android.internal.SuperAppWeakRefHolder
import tech.pritafen.eitri.android.internal.UpdateTabBadgeJob
import tech.pritafen.eitri.android.models.OpenInput
import tech.pritafen.eitri.android.publicModels.EitriAppExecutingMethod
import tech.pritafen.eitri.android.publicModels.ExposedMethodDescriptor
import tech.pritafen.eitri.android.publicModels.SharedMethodEventBus
import tech.pritafen.eitri.android.publicModels.SharedMethodParams
import tech.pritafen.eitri.android.service.model.AddCalendarEventInput
import tech.pritafen.eitri.android.service.model.BiometricAuthenticateInput
import tech.pritafen.eitri.android.service.model.BottomBarChangeTabInput
import tech.pritafen.eitri.android.service.model.BottomBarUpdateTabBadgeInput
import tech.pritafen.eitri.android.service.model.BridgeMessageInput
import tech.pritafen.eitri.android.service.model.CameraTakePictureInput
import tech.pritafen.eitri.android.service.model.CancelLocalPushInput
import tech.pritafen.eitri.android.service.model.CancelStreamInput
import tech.pritafen.eitri.android.service.model.ClipboardTextModel
import tech.pritafen.eitri.android.service.model.CloseCommandOrigin
import tech.pritafen.eitri.android.service.model.CloseEitriAppOptions
import tech.pritafen.eitri.android.service.model.DeeplinkInput
import tech.pritafen.eitri.android.service.model.DefaultItemInput
import tech.pritafen.eitri.android.service.model.DeleteFileInput
import tech.pritafen.eitri.android.service.model.DownloadInput
import tech.pritafen.eitri.android.service.model.DynamicMethodCallParam
import tech.pritafen.eitri.android.service.model.EitriAppHttpResponseDTO
import tech.pritafen.eitri.android.service.model.EitriAppUploadInput
import tech.pritafen.eitri.android.service.model.EncodeInput
import tech.pritafen.eitri.android.service.model.FilePickerType
import tech.pritafen.eitri.android.service.model.GetConfigsDTO
import tech.pritafen.eitri.android.service.model.GetItemInput
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.LocalPushInput
import tech.pritafen.eitri.android.service.model.MediaSessionStartInput
import tech.pritafen.eitri.android.service.model.MethodType
import tech.pritafen.eitri.android.service.model.MiniAppDataDTO
import tech.pritafen.eitri.android.service.model.OpenBrowserInput
import tech.pritafen.eitri.android.service.model.OpenFileInput
import tech.pritafen.eitri.android.service.model.OpenFilePickerInput
import tech.pritafen.eitri.android.service.model.RemoveItemInput
import tech.pritafen.eitri.android.service.model.SaveBase64FileInput
import tech.pritafen.eitri.android.service.model.ScrollDirectionChangedModel
import tech.pritafen.eitri.android.service.model.SetItemInput
import tech.pritafen.eitri.android.service.model.ShareFileInput
import tech.pritafen.eitri.android.service.model.ShareInput
import tech.pritafen.eitri.android.service.model.SpecialReturnTypes
import tech.pritafen.eitri.android.service.model.SuperAppDataDTO
import tech.pritafen.eitri.android.service.model.WebFlowInjectJsInput
import tech.pritafen.eitri.android.service.model.WebFlowInput
import tech.pritafen.eitri.android.service.model.WebUIFocusModel
import tech.pritafen.eitri.android.service.open.EitriOpenServicesFacade
import tech.pritafen.eitri.android.utils.FileUtils
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.views.EitriBottomTabViewActivity

/**
 * Every service is created eagerly in declaration order, so a service that takes another as a
 * constructor argument must be declared after it, as uploaderService is after eitriAppHttpService
 * and fileService.
 */
class SuperAppService(superApp: SuperApp) {
    /**
     * Weak, so this service does not keep the SuperApp alive. Callers reach it through
     * getSuperApp(), which throws, or getSuperAppInstanceOrNull(), which returns null.
     */
    private val superAppRef = WeakReference(superApp)

    val systemService = SystemService(superApp)
    val hapticFeedbackService = HapticFeedbackService()
    val webUIService = WebUIService()
    /**
     * The init block sets hostPackageIdProvider only on the instance present at construction, and
     * eitriAppHttpService is given that same instance. A later reassignment of this var reaches
     * neither of them.
     */
    var httpService = HttpService()
    val eitriAppHttpService = EitriAppHttpService(httpService)
    var documentPickerService = DocumentPickerService()
    /**
     * FileService captures the DocumentPickerService it is given, so reassigning
     * documentPickerService afterwards has no effect on it.
     */
    val fileService =
        FileService(superApp, documentPickerService, FileUtils(superApp))
    /**
     * The httpUpload route parses the same args twice for this service, once as
     * EitriAppUploadInput and once as HttpCallParams, so both views come from one JSON payload.
     */
    val uploaderService = UploaderService(
        eitriAppHttpService,
        fileService
    )
    /**
     * Backs every storage route. storageKeysAll and storageClearAll call it directly and skip the
     * wrapper methods below.
     */
    val eitriAppStorageService = AppStorageService(superApp)
    /**
     * Used directly by canOpenDeeplink. For openDeeplink it is wrapped in OpenDeeplinkLambda,
     * which is passed as the block to withContext, so the opening runs on Main.
     */
    val deeplinkService = DeeplinkChecker(superApp)
    /**
     * This field is a SuperAppWeakRefHolder, not a clipboard object. The clipboard read and copy
     * helpers in invokeMethod each take it as their source.
     */
    val clipboardService = SuperAppWeakRefHolder(superApp)
    val keyboardService = KeyboardService(superApp)
    val shareService = ShareService(superApp)
    val calendarService = CalendarService(superApp)
    val notificationService = NotificationService(superApp)
    val biometricService = BiometricService(superApp)
    val bottomBarService = BottomBarService(superApp)
    val mediaSessionService = MediaSessionService(superApp)
    val webFlowService = WebFlowService(superApp)
    val appReviewService = AppReviewService(superApp)
    /**
     * Gets its own FileUtils instance, separate from the one given to FileService.
     */
    val cameraService =
        CameraService(superApp, FileUtils(superApp), ImageUtils())
    /**
     * pickContactsBasic passes null to pickContacts. Multi-pick support is asked of the
     * ContactPicker type itself, not of this instance.
     */
    val contactService = ContactPicker(superApp)

    init {
        // The provider reads the package name through the weak reference each time it is invoked.
        // It yields null rather than throwing once the SuperApp or its context is gone.
        httpService.hostPackageIdProvider = {
            superAppRef.get()?.superAppContext?.packageName
        }
    }

    /**
     * Any route that calls this propagates the "SuperApp.instance.disposed" exception out of
     * invokeMethod once the referent has been collected. No route catches it.
     */
    fun getSuperApp(): SuperApp {
        return superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")
    }

    /**
     * The same Gson object parses every message.args below. getRemoteConfigs reaches it directly
     * as JsonUtils.baseGson.
     */
    private val gson = JsonUtils.baseGson

    /**
     * A new bus is built on every call, so each stream request gets its own bus. The registry is
     * looked up when an event fires, not when the bus is created. If the SuperApp is gone by then,
     * getSuperApp() throws inside the launched coroutine, and its handler only prints the error.
     */
    fun createSharedMethodEventBus(): SharedMethodEventBus = SharedMethodEventBus { eventName, payload ->
        CoroutineScope(Dispatchers.Main).launch(CoroutineExceptionHandler { _, error -> error.printStackTrace() }) {
            getSuperApp().eitriAppMessageProcessor.notifyAppListenerPool(eventName, payload)
        }
    }

    /**
     * Reported to apps as eitriVersion by getConfigs, next to the context's own version.
     */
    val version = "6.0.0"

    /**
     * Unlike getSuperApp(), returns null instead of throwing, for internal callers that can handle
     * a disposed SuperApp.
     */
    internal fun getSuperAppInstanceOrNull(): SuperApp? {
        return this.superAppRef.get()
    }

    /**
     * Each branch parses message.args anew into the input class of its method, so malformed args
     * make the Gson parse throw before any service runs. The answer is whatever the branch yields.
     * That can be Unit for methods with no result, null, or the doNotAnswer marker from the raw
     * dynamic path. The webView parameter is used only by uiFocusElement.
     */
    suspend fun invokeMethod(message: BridgeMessageInput, webView: WebView): Any? {
        // Matching is an exact, case-sensitive string comparison. Stream routes build a new event
        // bus per request. The three geolocation routes reuse dynamicMethod with a fixed namespace
        // and method name and pass the raw args through. close overwrites origin with EITRI_APP
        // via copy, whatever the caller sent. bottomBarGetState, bottomBarUpdateTabBadge,
        // hapticFeedbackVibration and openEitriApp call getSuperApp() first, so they throw once it
        // is disposed.
        return when (message.methodName) {

            /**
             * Service Eitri Apps
             */

            // Normal Methods
            "getInitializationInfos" -> getInitializationInfos()


            "httpGet" -> httpGet(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpPost" -> httpPost(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpPut" -> httpPut(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpPatch" -> httpPatch(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpDelete" -> httpDelete(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpOptions" -> httpOptions(gson.fromJson(message.args, HttpCallParams::class.java))
            "httpHead" -> httpHead(gson.fromJson(message.args, HttpCallParams::class.java))

            "httpGetStream" -> eitriAppHttpService.requestStream(
                HttpMethod.GET,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpPostStream" -> eitriAppHttpService.requestStream(
                HttpMethod.POST,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpPutStream" -> eitriAppHttpService.requestStream(
                HttpMethod.PUT,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpPatchStream" -> eitriAppHttpService.requestStream(
                HttpMethod.PATCH,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpDeleteStream" -> eitriAppHttpService.requestStream(
                HttpMethod.DELETE,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpOptionsStream" -> eitriAppHttpService.requestStream(
                HttpMethod.OPTIONS,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )
            "httpHeadStream" -> eitriAppHttpService.requestStream(
                HttpMethod.HEAD,
                gson.fromJson(message.args, HttpCallParams::class.java),
                createSharedMethodEventBus()
            )

            "httpUpload" -> uploaderService.execute(
                gson.fromJson(message.args, EitriAppUploadInput::class.java),
                gson.fromJson(message.args, HttpCallParams::class.java)
            )

            "httpStreamReady" -> eitriAppHttpService.httpService.signalStreamReady(gson.fromJson(message.args, CancelStreamInput::class.java).dataChannel)
            "httpCancelStream" -> eitriAppHttpService.httpService.cancelStream(gson.fromJson(message.args, CancelStreamInput::class.java))

            // These two and the two notification calls that schedule and cancel end in a DataStore
            // edit. A Unit suspend call in tail position can hand back the edit's Preferences (the
            // whole store) when it resumes, so each of them drops its result and answers Unit.
            "storageSetItem" -> storageSetItem(gson.fromJson(message.args, SetItemInput::class.java)).let { Unit }
            "storageGetItem" -> storageGetItem(gson.fromJson(message.args, GetItemInput::class.java))
            "storageRemoveItem" -> storageRemoveItem(gson.fromJson(message.args, RemoveItemInput::class.java)).let { Unit }
            "storageClear" -> storageClear(gson.fromJson(message.args, DefaultItemInput::class.java))
            "storageKeys" -> storageKeys(gson.fromJson(message.args, DefaultItemInput::class.java))
            "storageKeysAll" -> eitriAppStorageService.listEntries()
            "storageClearAll" -> eitriAppStorageService.clearAll()

            "openDeeplink" -> withContext(Dispatchers.Main, OpenDeeplinkLambda(deeplinkService, gson.fromJson(message.args, DeeplinkInput::class.java)))
            "canOpenDeeplink" -> deeplinkService.canOpen(gson.fromJson(message.args, DeeplinkInput::class.java))
            "webFlowStart" -> webFlowService.start(gson.fromJson(message.args, WebFlowInput::class.java))
            "webFlowInjectJs" -> webFlowService.injectJs(gson.fromJson(message.args, WebFlowInjectJsInput::class.java))
            "webFlowDisableDataPersistence" -> webFlowService.disableDataPersistence()
            "clipboardGetText" -> ClipboardReadLambda(clipboardService).read()
            "clipboardSetText" -> ClipboardCopyCoroutine(clipboardService,
                gson.fromJson(
                    message.args,
                    ClipboardTextModel::class.java
                )
            ).copy()

            "biometricsCheckStatus" -> biometricService.checkStatus()
            "biometricsAuthenticate" -> biometricService.authenticate(
                gson.fromJson(
                    message.args,
                    BiometricAuthenticateInput::class.java
                )
            )

            "googlePayIsAvailable" -> WebViewFeature.isFeatureSupported("PAYMENT_REQUEST")
            "keyboardDismiss" -> keyboardService.dismiss()
            "bottomBarGetState" -> BottomBarStateLoader(getSuperApp()).load()
            "bottomBarUpdateTabBadge" -> UpdateTabBadgeJob(
                gson.fromJson(
                    message.args,
                    BottomBarUpdateTabBadgeInput::class.java
                ), getSuperApp()
            )()

            "bottomBarChangeTab" -> bottomBarService.changeCurrentTab(
                gson.fromJson(
                    message.args,
                    BottomBarChangeTabInput::class.java
                )
            )

            "bottomBarShow" -> bottomBarService.changeVisibility(true)
            "bottomBarHide" -> bottomBarService.changeVisibility(false)
            "shareLink" -> shareService.share(gson.fromJson(message.args, ShareInput::class.java))
            "shareText" -> shareService.share(gson.fromJson(message.args, ShareInput::class.java))
            "isOnline" -> NetworkMonitor.isNetworkAvailable
            "fileOpen" -> fileService.open(gson.fromJson(message.args, OpenFileInput::class.java))
            "fileShare" -> fileService.share(gson.fromJson(message.args, ShareFileInput::class.java))
            "fileDelete" -> fileService.delete(gson.fromJson(message.args, DeleteFileInput::class.java))
            "fileList" -> fileService.list()
            "filePickerOpen" -> fileService.openFilePicker(
                gson.fromJson(message.args, OpenFilePickerInput::class.java),
                FilePickerType.DOCUMENT
            )
            "fileImagePickerOpen" -> fileService.openFilePicker(
                gson.fromJson(message.args, OpenFilePickerInput::class.java),
                FilePickerType.IMAGE
            )
            "cameraTakePicture" -> cameraService.takePicture(gson.fromJson(message.args, CameraTakePictureInput::class.java))
            "cameraCheckPermission" -> cameraService.checkPermission()
            "cameraRequestPermission" -> cameraService.requestPermission()
            "fileDownload" -> fileService.download(gson.fromJson(message.args, DownloadInput::class.java))
            "fileSaveBase64" -> Base64FileSaver(fileService, gson.fromJson(message.args, SaveBase64FileInput::class.java)).save()
            "fileEncode" -> fileService.encode(gson.fromJson(message.args, EncodeInput::class.java))
            "takeScreenshotAndShare" -> fileService.takeScreenshotAndShare()

            "calendarAddEvent" -> AddCalendarEventAction(calendarService, gson.fromJson(message.args, AddCalendarEventInput::class.java)).execute()
            "calendarIsAvailable" -> calendarService.isAvailable()

            "notificationCheckPermission" -> notificationService.check()
            "notificationRequestPermission" -> notificationService.request()
            "notificationCheckSchedulePermission" -> notificationService.checkSchedulePermission()
            "notificationListLocalSchedules" -> notificationService.listScheduleNotifications()
            "notificationRequestSchedulePermission" -> notificationService.requestSchedulePermission()
            "notificationSendLocalPush" -> notificationService.sendLocalPush(gson.fromJson(message.args, LocalPushInput::class.java)).let { Unit }
            "notificationCancelLocalSchedule" -> notificationService.cancelScheduledNotification(gson.fromJson(message.args, CancelLocalPushInput::class.java)).let { Unit }

            "scrollDirectionChanged" -> scrollDirectionChanged(
                gson.fromJson(
                    message.args,
                    ScrollDirectionChangedModel::class.java
                )
            )

            "pickContactBasic" -> contactService.pickContact()
            "pickContactsBasic" -> contactService.pickContacts(null)
            "isMultiplePickContactsSupported" -> ContactPicker.isMultiPickAvailable()

            "appStoreRequestReview" -> appReviewService.presentReviewRequest()
            "hapticFeedbackVibration" -> hapticFeedbackService.vibrate(getSuperApp())

            "close" -> close(
                gson.fromJson(message.args, CloseEitriAppOptions::class.java)
                    .copy(origin = CloseCommandOrigin.EITRI_APP)
            )
            "reloadEitriApp" -> reloadEitriApp()

            "mediaSessionStart" -> mediaSessionService.start(gson.fromJson(message.args, MediaSessionStartInput::class.java))
            "mediaSessionPlay" -> mediaSessionService.play()
            "mediaSessionPause" -> mediaSessionService.pause()
            "mediaSessionStop" -> mediaSessionService.stop()

            "uiFocusElement" -> webUIService.focusElement(
                gson.fromJson(
                    message.args,
                    WebUIFocusModel::class.java
                ),
                webView
            )

            "openEitriApp" -> getSuperApp().eitriAppStackService.open(gson.fromJson(message.args, OpenInput::class.java))
            "notifyBifrostLoad" -> notifyBifrostLoad()

            "environmentGetRemoteConfigs" -> getRemoteConfigs()
            "getDeviceInfos" -> DeviceInfoProvider.getDeviceInfos()
            "getConfigs" -> getConfigs()
            "setStatusBarTextWhite" -> setStatusBarTextWhite()
            "setStatusBarTextBlack" -> setStatusBarTextBlack()
            "setNavigationBarIconsWhite" -> setNavigationBarIconsWhite()
            "setNavigationBarIconsBlack" -> setNavigationBarIconsBlack()
            "openBrowser" -> openBrowser(
                gson.fromJson(
                    message.args,
                    OpenBrowserInput::class.java
                )
            )

            "systemOpenAppSettings" -> systemService.openAppSettings()


            "dynamicMethod" -> dynamicMethod(
                gson.fromJson(
                    message.args,
                    DynamicMethodCallParam::class.java
                ), message
            )

            "dynamicMethodGetDescriptors" -> dynamicMethodGetDescriptors()

            "geolocationCheckPermission" -> dynamicMethod(
                DynamicMethodCallParam("geolocation", "checkPermission", message.args),
                message
            )

            "geolocationRequestPermission" -> dynamicMethod(
                DynamicMethodCallParam("geolocation", "requestPermission", message.args),
                message
            )

            "geolocationGetCurrentLocation" -> dynamicMethod(
                DynamicMethodCallParam("geolocation", "getCurrentLocation", message.args),
                message
            )

            else -> {
                // Reached for any name not listed above. The name is printed only to standard
                // output, not to the Android log.
                val errMsg = "METHOD_NOT_FOUND = ${message.methodName}"
                println(errMsg)
                // The exception carries only the fixed "method.not.found" text, so the caller
                // cannot tell which name failed from the message.
                throw Exception("method.not.found")
            }
        }
    }

    /**
     * Each verb wrapper from here through httpHead forwards to eitriAppHttpService.request with
     * its fixed HttpMethod. The public ones can also be called from outside, but the private ones
     * are reached only through invokeMethod.
     */
    suspend fun httpGet(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.GET, args)
    }

    suspend fun httpPost(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.POST, args)
    }

    private suspend fun httpPut(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.PUT, args)
    }

    private suspend fun httpPatch(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.PATCH, args)
    }

    suspend fun httpDelete(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.DELETE, args)
    }

    private suspend fun httpOptions(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.OPTIONS, args)
    }

    private suspend fun httpHead(args: HttpCallParams): EitriAppHttpResponseDTO? {
        return eitriAppHttpService.request(HttpMethod.HEAD, args)
    }

    suspend fun storageSetItem(args: SetItemInput) {
        return eitriAppStorageService.setItem(args)
    }

    suspend fun storageGetItem(args: GetItemInput): String? {
        return eitriAppStorageService.getItem(args)
    }

    suspend fun storageRemoveItem(args: RemoveItemInput) {
        return eitriAppStorageService.removeItem(args)
    }

    /**
     * The default builds an empty DefaultItemInput when this is called directly. The bridge route
     * always passes one parsed from args.
     */
    suspend fun storageKeys(args: DefaultItemInput = DefaultItemInput()): Array<String>? {
        return eitriAppStorageService.listKeys(args)
    }

    /**
     * Same default as storageKeys. Through invokeMethod the result is passed back as is, with no
     * let { Unit } around it.
     */
    suspend fun storageClear(args: DefaultItemInput = DefaultItemInput()) {
        return eitriAppStorageService.clearItems(args)
    }

    /**
     * The two null cases differ. A missing superAppContext logs a warning and answers null, while
     * a missing current app context answers null with no log. A disposed SuperApp throws instead
     * of answering null.
     */
    suspend fun getInitializationInfos(): JsonElement? {
        val context = getSuperApp().superAppContext
        if (context == null) {
            Log.w(
                "SuperAppService",
                "getInitializationInfos.superApp.eitriContext.undefined"
            )
            return null
        }
        return context.currentEitriAppContext?.initParams
    }


    /**
     * Only a missing superAppContext throws. A missing environment config or current app leaves
     * env or slug as an empty string, and the DTO is still built.
     */
    suspend fun getConfigs(): GetConfigsDTO {
        // 1. extrai context (smart cast via variável imutável)
        val superAppContext = getSuperApp().superAppContext ?: throw Exception("context.undefined")

        // getEnvironmentConfig is called with false here, as in getRemoteConfigs. For example, if
        // it returns null, env becomes "" rather than an error.
        val environment = getSuperApp().getEnvironmentConfig(false)?.environment ?: ""

        val slug = superAppContext.currentEitriAppContext?.slug
            ?: ""

        // eitriVersion is this class's fixed version string, while version comes from the context,
        // so the two can differ.
        return GetConfigsDTO(
            miniAppData = MiniAppDataDTO(slug),
            superAppData = SuperAppDataDTO(
                env = environment,
                safeAreaInsets = superAppContext.safeAreaInsets,
                eitriVersion = version,
                version = superAppContext.version,
            )
        )
    }

    /**
     * The check guards only against a null context. A missing config past that point answers an
     * empty JsonObject, never null.
     */
    suspend fun getRemoteConfigs(): JsonObject {
        if (getSuperApp().superAppContext == null) {
            throw Exception("eitriMachine.not.configured")
        }

        // Called with false, the same argument getConfigs uses.
        val configs = getSuperApp().getEnvironmentConfig(false)

        return configs?.config
            ?.let {
                // The config is turned into text and reparsed into a Gson JsonObject, whatever
                // type config holds. Text that is not a JSON object makes this parse fail, and the
                // error propagates.
                JsonUtils.baseGson.fromJson(it.toString(), JsonObject::class.java)
            } ?: JsonObject()
    }

    /**
     * Called directly, the default null options are passed on as null. Through invokeMethod,
     * options are always non-null and carry origin EITRI_APP.
     */
    suspend fun close(options: CloseEitriAppOptions? = null) {
        getSuperApp().eitriAppStackService.close(options)
    }

    private fun reloadEitriApp() {
        // Nothing happens when there is no current fragment. The reload is launched without
        // waiting, so this returns before it runs.
        val stack = getSuperApp().eitriAppStackService
        // The stack is read before launching, so a disposed SuperApp throws here, synchronously.
        // Any error inside reload itself surfaces later and is not reported back through this
        // method.
        CoroutineScope(Dispatchers.Main).launch {
            stack.reload()
        }
    }

    /**
     * Runs on Main, and its inferred return type is whatever the helper's notifyBifrostLoad
     * returns, which is then the bridge answer.
     */
    private suspend fun notifyBifrostLoad() = withContext(Dispatchers.Main) {
        NotifyBifrostLoadContinuation(this@SuperAppService).notifyBifrostLoad()
    }

    suspend fun scrollDirectionChanged(infos: ScrollDirectionChangedModel) {
        // The activity is read on the caller's dispatcher, and only the notification moves to
        // Main.
        val activity = getSuperApp().getEitriMachineContext().currentPlayerActivity
        // The is-check smart-casts activity for the withContext block. Null or any other activity
        // returns Unit with no effect.
        if (activity !is EitriBottomTabViewActivity) {
            // ignore if it is not the external bottom bar mode
            return
        }
        withContext(Dispatchers.Main) {
            activity.notifyScrollDirectionChanged(infos)
        }
    }

    /**
     * namespace and methodName must both be set, or "namespace.or.methodName.missing" is thrown. A
     * method that is unknown or not RAW is executed and its result returned. A RAW method is not
     * executed here: its raw event listener gets the whole bridge message, and the doNotAnswer
     * marker is returned.
     */
    suspend fun dynamicMethod(
        params: DynamicMethodCallParam,
        messageInput: BridgeMessageInput
    ): Any? {
        val namespace = params.namespace
        val methodName = params.methodName
        if (namespace == null || methodName == null) {
            throw Exception("namespace.or.methodName.missing")
        }

        val superApp = getSuperApp()
        val methodOnMemory = superApp.dynamicMethodService.findMethod(namespace, methodName)
        // A method missing from memory also takes this branch, so executeMethod alone decides what
        // happens for a name nothing registered.
        if (methodOnMemory == null || methodOnMemory.type != MethodType.RAW) {
            val args = params.args
            // Args go from Gson to text to an org.json JSONObject, the form handed over as data.
            // For example, {"a":1} becomes a JSONObject with a = 1, and null args become an empty
            // object. asJsonObject throws if args is a JSON array or a primitive.
            val safeJsonObject =
                args?.let { JSONObject(it.asJsonObject.toString()) } ?: JSONObject()
            val context = superApp.getEitriMachineContext().currentPlayerActivity
            // The order matters. A missing current app context answers null before the
            // missing-activity check can throw, so a call with neither one returns null.
            val currentEitriAppContext = superApp.superAppContext?.currentEitriAppContext ?: return null
            if (context == null) {
                throw Exception("invalid.internal.state:currentEitriAppContext")
            }
            // slug is read again from superAppContext, not from currentEitriAppContext captured
            // above. This event bus calls notifyAppListenerPool directly, unlike
            // createSharedMethodEventBus, so this code does not move its events to Main.
            return superApp.dynamicMethodService.executeMethod(
                namespace, methodName, SharedMethodParams(
                    data = safeJsonObject,
                    slug = superApp.superAppContext?.currentEitriAppContext?.slug ?: "",
                    androidUIContext = context,
                    openServices = EitriOpenServicesFacade.make(superApp),
                    eitriAppExecutingMethod = EitriAppExecutingMethod(
                        currentEitriAppContext.slug,
                        currentEitriAppContext.version
                    ),
                    eventBus = SharedMethodEventBus(
                        superApp.eitriAppMessageProcessor::notifyAppListenerPool
                    ),
                    callerEitriMachineInstanceId = superApp.EITRI_MACHINE_INSTANCE_ID
                )
            )
        } else {
            // Without a current app context the listener is skipped, yet the doNotAnswer marker is
            // still returned.
            val contextLeaf = superApp.superAppContext?.currentEitriAppContext
            if (contextLeaf != null) {
                withContext(Dispatchers.Main) {
                    superApp.dynamicMethodService.fireRawEventListener(
                        messageInput,
                        contextLeaf
                    )
                }
            }
            return SpecialReturnTypes.doNotAnswer
        }
    }

    private fun dynamicMethodGetDescriptors(): List<ExposedMethodDescriptor> {
        // Every registered method is listed, with its version. Nothing is filtered by type.
        return getSuperApp().dynamicMethodService.getMethodDescriptors()
    }

    /**
     * Unlike the other three setters, this one has no SDK check. Writing 0 clears every visibility
     * flag, including a light navigation bar set by setNavigationBarIconsBlack.
     * getAndroidUIContext() is cast to Activity, which throws ClassCastException if it is another
     * kind of Context.
     */
    suspend fun setStatusBarTextWhite() {
        withContext(Dispatchers.Main) {
            (getSuperApp().getEitriMachineContext().getAndroidUIContext() as Activity)
                .window.decorView.systemUiVisibility =
                0 // Remove all light status bar flags (restore default)
        }
    }

    suspend fun setStatusBarTextBlack() {
        withContext(Dispatchers.Main) {
            // Below M the call returns with no change. The assignment replaces the whole flag set,
            // so a light navigation bar flag set earlier is dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (getSuperApp().getEitriMachineContext().getAndroidUIContext() as Activity)
                    .window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }

    suspend fun setNavigationBarIconsWhite() {
        withContext(Dispatchers.Main) {
            // Below O nothing changes. Writing 0 also clears the light status bar that
            // setStatusBarTextBlack set, so the status bar text turns white as well.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSuperApp().getEitriMachineContext().getAndroidUIContext() as Activity)
                    .window.decorView.systemUiVisibility =
                    0 // Remove all light navigation bar flags (restore default)
            }
        }
    }

    suspend fun setNavigationBarIconsBlack() {
        withContext(Dispatchers.Main) {
            // Replaces the whole flag set. For example, calling this after setStatusBarTextBlack
            // leaves only LIGHT_NAVIGATION_BAR, and the light status bar flag is lost.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSuperApp().getEitriMachineContext().getAndroidUIContext() as Activity)
                    .window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }
        }
    }

    suspend fun openBrowser(args: OpenBrowserInput) {
        // A missing url throws "required.url" before any check on the scheme.
        val url = args.url ?: throw Exception("required.url")

        if (!url.startsWith("https://")) {
            throw Exception("required.https")
        }

        // The browser is started on Main, in a Custom Tab when the page asks for inApp. If no app
        // can handle the URI, Android throws ActivityNotFoundException to the caller.
        withContext(Dispatchers.Main) {
            OpenBrowserAction(this@SuperAppService, args, url).open()
        }
    }

}
