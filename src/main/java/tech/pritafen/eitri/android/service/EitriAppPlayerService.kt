/*
 * Turns a request to open a mini-app into a player input that holds the bootstrap URL, its query
 * parameters and the app context. loadEitriAppInput chooses the workspace path (share data fetched
 * from the API) or the run path (app looked up in the environment config), and
 * createEitriAppPlayerInput dispatches to the matching builder. The run path also checks that the
 * host package may run the environment and may pick a split test version by weight. Each builder
 * logs its failure and rethrows a new exception that carries only a message key.
 */
package tech.pritafen.eitri.android.service

import android.util.Base64
import android.util.Log
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import tech.pritafen.eitri.android.SuperApp
import tech.pritafen.eitri.android.crypto.RandomNumbersService
import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.models.EitriAppPlayerInput
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.models.OpenEitriAppIntent
import tech.pritafen.eitri.android.service.model.AppGroupModel
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.service.model.EitriAppOnConfigure
import tech.pritafen.eitri.android.service.model.EitriAppWorkspaceResponseDTO
import tech.pritafen.eitri.android.service.model.SplitTest
import tech.pritafen.eitri.android.service.model.SplitVersion
import tech.pritafen.eitri.android.utils.EitriAppUrlResolver
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.utils.UrlParams
import tech.pritafen.eitri.android.utils.UrlUtils

class EitriAppPlayerService(val superApp: SuperApp) {
    val eitriAppApiService = EitriAppApiService(superApp)

    /**
     * Any failure here or in the builders becomes "invalid.mini-app.url". The builders' own
     * message keys appear only in the log, never in the exception the caller receives.
     */
    suspend fun loadEitriAppInput(options: InternalRunInput): EitriAppPlayerInput {
        return try {
            // A workspace id takes precedence over a slug when both are given
            val openEitriAppIntent = when {
                options.workspaceId != null -> {
                    OpenEitriAppIntent(
                        type = EitriAppOpenType.WORKSPACE,
                        action = "share",
                        context = options.workspaceId
                    )
                }
                options.slug != null -> {
                    OpenEitriAppIntent(
                        type = EitriAppOpenType.RUN,
                        action = options.slug
                    )
                }
                else -> throw Exception("invalid.mini-app.url")
            }
            // Both builders read initParams from the intent. The workspace path treats them as an
            // override, and the run path passes them through unchanged.
            openEitriAppIntent.initParams = options.initParams
            this.createEitriAppPlayerInput(openEitriAppIntent)
        }catch (error: Exception) {
            Log.e(TAG, "loadEitriAppInput.error", error)
            throw Exception("invalid.mini-app.url")
        }
    }

    companion object {
        const val TAG = "EitriAppPlayerService"
    }

    /**
     * Any open type other than WORKSPACE or RUN throws, and loadEitriAppInput then replaces that
     * exception with its own.
     */
    private suspend fun createEitriAppPlayerInput(openEitriAppIntent: OpenEitriAppIntent): EitriAppPlayerInput {
        when {
            openEitriAppIntent.type == EitriAppOpenType.WORKSPACE -> {
                return createPlayerInputByWorkspace(openEitriAppIntent)
            }
            openEitriAppIntent.type == EitriAppOpenType.RUN -> {
                return createPlayerInputByRun(openEitriAppIntent)
            }
            else -> {
                throw Exception("error.to.create.mini.app.input")
            }
        }
    }

    private suspend fun createPlayerInputByWorkspace(openEitriAppIntent: OpenEitriAppIntent): EitriAppPlayerInput {
        return try {
            // Never null on this path, because loadEitriAppInput sets context from workspaceId. If
            // it were null, the NullPointerException would land in the catch below.
            val shareId = openEitriAppIntent.context!!
            val eitriAppData = this.eitriAppApiService.getWorkspaceEitriAppData(shareId)
            // If the API result or its data is null, toString gives the text "null" and Gson
            // parses that to null. The state access below then fails, and the catch reports it as
            // the workspace error.
            val eitriAppJson = eitriAppData?.data.toString()
            val shareApiResponse = JsonUtils.baseGson.fromJson(
                eitriAppJson,
                EitriAppWorkspaceResponseDTO::class.java
            )
            // A missing cid becomes an empty string, so extractAlbCookieFromCid returns a null
            // cookie.
            val albCookie = this.extractAlbCookieFromCid(shareApiResponse.state.extras?.cid ?: "")
            // The environment is reloaded only when both the dev key and a focused app are
            // present. The extracted cookie is passed along with the key.
            if (shareApiResponse.state.devEnvKey != null && shareApiResponse.state.focusedEitriApp != null){
                superApp.reloadEnvironmentByDevEnvKey(shareApiResponse.state.devEnvKey, albCookie)
            }
            val defaultUrlParams = this.getDefaultParamsToBootstrapUrl(superApp.superAppContext?.forceLanguage)
            // On this path envKey is added whenever the context has one. The run path adds it only
            // for development apps.
            superApp.superAppContext?.environmentKey?.let {
                defaultUrlParams.add(UrlParams("envKey", it))
            }
            val url = UrlUtils.appendUrlParams(
                uri = shareApiResponse.state.miniAppBootstrapUrl,
                params = defaultUrlParams
            )
            // Explicit init params take precedence. When they are null or empty, the params saved
            // in the workspace state are converted to JSON and used instead.
            var inputParams = openEitriAppIntent.initParams
            if (inputParams == null || inputParams.size() == 0) {
                inputParams = EitriAppUrlResolver.convertStringInitParamsToJson(
                    shareApiResponse.state.initializationParams
                )
            }

            // The same ALB cookie goes into the input and into the reload call above.
            val playerInput = EitriAppPlayerInput(
                openType = EitriAppOpenType.WORKSPACE,
                uri = url,
                albCookie = albCookie,
                eitriAppContext = EitriAppContext(
                    slug = shareApiResponse.state.slug,
                    url = url,
                    version = "WORKSPACE",
                    openType = EitriAppOpenType.WORKSPACE,
                    initParams = inputParams,
                    appGroup = shareApiResponse.state.appGroupId?.let { AppGroupModel(it) }
                ),
                // The simulation keeps its raw JSON, where the host's tab bar provider finds the layout.
                bottomTabViewSimulation = shareApiResponse.state.bottomTabViewSimulation?.copy(
                    rawJson = JsonUtils.parseToJsonObjectOrNull(eitriAppJson)
                        ?.getAsJsonObject("state")?.get("bottomTabViewSimulation")?.toString()
                )
            )
            playerInput
        } catch (error: Exception) {
            Log.e(TAG, "cannot.get.workspace.mini.app.data", error)
            throw Exception("cannot.get.workspace.mini.app.data")
        }
    }

    /**
     * Resolves a published app by slug and builds its input from the environment config, with no
     * workspace fetch.
     */
    private suspend fun createPlayerInputByRun(openEitriAppIntent: OpenEitriAppIntent): EitriAppPlayerInput {
        try {
            val slug = openEitriAppIntent.action

            val environmentConfig = superApp.getEnvironmentConfig()
            // An app matches on its own slug or on any of its aliases. A null config, or no app
            // that matches, throws "invalid.mini-app.slug".
            val appToOpen: EitriAppOnConfigure = environmentConfig?.apps?.firstOrNull {
                it.slug == slug || it.slugAlias?.contains(slug) == true
            } ?: throw Exception("invalid.mini-app.slug:$slug")
            // The package check runs only after a matching app is found, so an unknown slug fails
            // before the check does.
            checkBundleIdAllowed(slug!!, environmentConfig)

            val splitVersionToRun = resolveSplitTestToRun(appToOpen)
            val defaultUrlParams = this.getDefaultParamsToBootstrapUrl(superApp.superAppContext?.forceLanguage)
            if (appToOpen.development == true){
                superApp.superAppContext?.environmentKey?.let {
                    defaultUrlParams.add(UrlParams("envKey", it))
                }
            }
            // A chosen split version supplies its own URL. Otherwise the app's configured URL is
            // used.
            val bootstrapUrl = splitVersionToRun?.url ?: appToOpen.url
            val url = UrlUtils.appendUrlParams(
                uri = bootstrapUrl,
                params = defaultUrlParams
            )
            var type = EitriAppOpenType.RUN

            val multiWorkspaceContext = superApp.superAppContext?.multiWorkspaceContext
            // With multi-workspace enabled, the app is reported as a WORKSPACE open and carries
            // that context's ALB cookie. The URL is still the published one.
            if (multiWorkspaceContext?.enabled == true) {
                type = EitriAppOpenType.WORKSPACE
            }

            return EitriAppPlayerInput(
                openType = type,
                uri = url,
                albCookie = multiWorkspaceContext?.albCookie,
                eitriAppContext = EitriAppContext(
                    slug = appToOpen.slug,
                    url = url,
                    version = splitVersionToRun?.version ?: appToOpen.version ?: "0.0.0",
                    openType = type,
                    initParams = openEitriAppIntent.initParams,
                    appGroup = appToOpen.appGroup
                ),
                theme = superApp.superAppContext?.theme
            )
        } catch (error: Exception) {
            Log.e(TAG, "cannot.get.published.mini.app.data", error)
            throw Exception("cannot.get.published.mini.app.data")
        }
    }

    /**
     * Returns normally when execution is allowed and throws otherwise. The check applies only when
     * the environment config sets enableBundleIdValidation to true.
     */
    fun checkBundleIdAllowed(
        slug: String,
        response: ConfigureEitriEnvironmentResponse
    ) {
        val configs = response.config
        val enableBundleIdValidation =
            configs?.get("enableBundleIdValidation")?.asBoolean ?: false

        // The slug "eitri-doctor" is exempt from the package check.
        if (enableBundleIdValidation && slug != "eitri-doctor") {
            val packageName: String = superApp.superAppContext?.packageName ?: ""
            // The package "tech.eitri.play" passes for every slug.
            if (packageName != "tech.eitri.play") {
                val allowedApps = response.extraAllowedBundleIds ?: emptyList()
                // Otherwise the package must equal the environment's Android bundle id or appear
                // in its extra allowed list.
                if (packageName == response.bundleAndroidId || allowedApps.contains(packageName)) {
                    return
                }
                throw Exception("unauthorized.environment.execution: please update your app packageName(${packageName}) in eitri configurations for this environment")
            }
        }
    }

    // Picks a split test version by weight, using a number that stays stable for the session
    private fun resolveSplitTestToRun(appToOpen: EitriAppOnConfigure): SplitVersion? {
        if (appToOpen.splitTest == null){
            return null
        }
        val splitTest: SplitTest = appToOpen.splitTest

        // max is the sum of all version weights. It serves as the top of the range the session
        // number is drawn from.
        val max = splitTest.versions.sumOf { it.weight }
        val generatedNumber = RandomNumbersService().generatePredictableNumber(
            seed = RandomNumbersService.SESSION_SEED_NUMBER,
            upperBound = max + 1
        )
        Log.d(TAG, "split generatedNumber($generatedNumber)")

        // A null result means no split version was chosen, so the caller falls back to the app's
        // own URL and version.
        return findVersionByWeights(splitTest.versions, generatedNumber).also {
            if (it != null){
                Log.d(TAG, "split opening.version(${it.version})")
            }
        }
    }

    /**
     * Walks a running total of the weights and returns the first version whose total reaches the
     * number. With weights 30 and 70, the totals are 30 and 100: 30 picks the first version, 31
     * picks the second, and 101 returns null.
     */
    private fun findVersionByWeights(versions: List<SplitVersion>, randomInRange: Int): SplitVersion? {
        var currentWeight = 0
        for (version in versions) {
            currentWeight += version.weight
            if (randomInRange <= currentWeight) {
                return version
            }
        }
        return null
    }

    // The cid is a URL-encoded Base64 string holding the ALB cookie
    private fun extractAlbCookieFromCid(cid: String): String? {
        // An empty cid means there is no cookie to extract.
        if (cid.isEmpty()){
            return null
        }
        // URL-decoding comes first, and the decoded text is then Base64-decoded as UTF-8.
        // Malformed Base64 makes decode throw IllegalArgumentException, which the workspace
        // builder's catch handles.
        val decodedCid = URLDecoder.decode(cid, "UTF-8")
        return Base64.decode(decodedCid, Base64.DEFAULT).toString(StandardCharsets.UTF_8)
    }

    /**
     * Returns a new mutable list on each call so the callers can append envKey. hl is the forced
     * language, or the device's default locale as a BCP 47 tag.
     */
    private fun getDefaultParamsToBootstrapUrl(forcedLanguage: String?): MutableList<UrlParams> {
        return mutableListOf(
            UrlParams(key = "api_level", value = "28"),
            UrlParams(key = "hl", value = forcedLanguage ?: Locale.getDefault().toLanguageTag())
        )
    }
}
