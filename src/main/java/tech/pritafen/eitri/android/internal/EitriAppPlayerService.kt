/*
 * Turns a launch request into an EitriAppPlayerInput for a mini-app, either from a shared
 * workspace fetched over HTTP or from a published app listed in the environment config.
 * loadEitriAppInput builds an OpenEitriAppIntent and hands it to loadWorkspaceInput or
 * loadPublishedInput. Both paths build a bootstrap URL with api_level, hl and, in some cases,
 * envKey query parameters. The workspace path can write devEnvKey and a multi-workspace context
 * into the loader's superAppContext, and the published path reads that context to pick its open
 * type and cookie. Published apps can be narrowed to a weighted split-test version and gated by a
 * package-name check.
 */
package tech.pritafen.eitri.android.internal

import android.net.Uri
import android.util.Base64
import android.util.Log
import java.lang.ref.WeakReference
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.Random
import tech.pritafen.eitri.android.models.EitriAppContext
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.models.EitriAppPlayerInput
import tech.pritafen.eitri.android.models.InternalRunInput
import tech.pritafen.eitri.android.models.MultiWorkspaceContext
import tech.pritafen.eitri.android.models.OpenEitriAppIntent
import tech.pritafen.eitri.android.service.model.AppGroupModel
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse
import tech.pritafen.eitri.android.service.model.EitriAppOnConfigure
import tech.pritafen.eitri.android.service.model.EitriAppWorkspaceResponseDTO
import tech.pritafen.eitri.android.service.model.EitriBottomTabViewSimulation
import tech.pritafen.eitri.android.service.model.HttpCallParams
import tech.pritafen.eitri.android.service.model.HttpMethod
import tech.pritafen.eitri.android.service.model.SplitVersion
import tech.pritafen.eitri.android.utils.JsonUtils
import tech.pritafen.eitri.android.utils.QueryStringParser

class EitriAppPlayerService(loader: MachineLoader) {
    /**
     * The loader is held weakly here and unwrapped through superApp below.
     */
    val superAppRef = WeakReference(loader)
    val services = EitriAppApiService(loader)

    /**
     * Every read throws "SuperApp.instance.disposed" once the loader has been collected, so
     * callers get an exception instead of a null.
     */
    val superApp: MachineLoader
        get() = superAppRef.get() ?: throw Exception("SuperApp.instance.disposed")


    suspend fun loadEitriAppInput(input: InternalRunInput): EitriAppPlayerInput {
        try {
            var intent: OpenEitriAppIntent? = null
            // A slug yields a RUN intent whose action is the slug.
            input.slug?.let {
                intent = OpenEitriAppIntent(
                    type = EitriAppOpenType.RUN,
                    action = it
                )
            }
            // This block runs after the slug block, so when both values are set the workspace
            // intent replaces the run intent. For example, slug "x" with workspaceId "w" opens
            // WORKSPACE with context "w".
            input.workspaceId?.let {
                intent = OpenEitriAppIntent(
                    type = EitriAppOpenType.WORKSPACE,
                    action = "share",
                    context = it
                )
            }
            // Having neither a slug nor a workspaceId is rejected here.
            if (intent == null) {
                throw Exception("invalid.mini-app.url")
            }
            // The caller's initParams are copied onto whichever intent was chosen.
            intent!!.initParams = input.initParams
            return when (intent!!.type) {
                EitriAppOpenType.WORKSPACE -> loadWorkspaceInput(intent!!)
                EitriAppOpenType.RUN -> loadPublishedInput(intent!!)
                else -> throw Exception("error.to.create.mini.app.input")
            }
        } catch (e: Exception) {
            // Failures from both loaders are logged again here and rethrown unchanged.
            Log.e("EitriAppPlayerService", "loadEitriAppInput.error", e)
            throw e
        }
    }

    suspend fun loadWorkspaceInput(intent: OpenEitriAppIntent): EitriAppPlayerInput {
        try {
            // The intent context holds the workspace id. If it is null, the exception is caught
            // below and replaced with the generic error.
            val cid = intent.context!!
            val environment = services.superApp.environmentProvider.getEnvironment();
            val response =
                services.httpService.callHttpMethod(
                    HttpMethod.GET,
                    HttpCallParams(
                        url = String.format(environment.shareApi, cid),
                    )
                )
            // The response text is parsed twice: once into the DTO here and once as a raw tree for
            // the simulation JSON below.
            val jsonStr = response.data.toString()
            val eitriAppResponse = JsonUtils.baseGson.fromJson(
                jsonStr,
                EitriAppWorkspaceResponseDTO::class.java
            )

            // Extract bottomTabViewSimulation raw JSON
            val simulation: EitriBottomTabViewSimulation? =
                eitriAppResponse.state.bottomTabViewSimulation?.let { parsed ->
                    var rawJson: String? = null
                    // Raw extraction runs only when the DTO already holds a simulation. A failure
                    // is only logged, so the parsed simulation is still returned with a null
                    // rawJson.
                    try {
                        val rootObj = JsonUtils.parseToJsonObjectOrNull(jsonStr)
                        rawJson = rootObj
                            ?.getAsJsonObject("state")
                            ?.get("bottomTabViewSimulation")
                            ?.takeIf { it.isJsonObject }
                            ?.toString()
                    } catch (e: Exception) {
                        Log.w(
                            "EitriAppPlayerService",
                            "cannot.extract.bottom.tab.simulation.raw.json",
                            e
                        )
                    }
                    parsed.copy(rawJson = rawJson)
                }

            // The cid extra is URL-decoded first and then Base64-decoded as UTF-8 text. An empty
            // or missing value gives a null decodedCid, which is also sent as albCookie.
            val cidExtras = eitriAppResponse.state.extras?.cid.orEmpty()
            val decodedCid =
                if (cidExtras.isEmpty()) null
                else {
                    val nonEncodedValue = URLDecoder.decode(cidExtras, "UTF-8")
                    val decodedBytes = Base64.decode(nonEncodedValue, Base64.DEFAULT)
                    String(decodedBytes, StandardCharsets.UTF_8)
                }

            val appInitConf = eitriAppResponse.state
            // Only when both devEnvKey and focusedEitriApp are present is the context replaced
            // with a copy that enables multi-workspace with the decoded cid. A null
            // superAppContext stays null.
            if (appInitConf.devEnvKey != null && appInitConf.focusedEitriApp != null) {
                superApp.superAppContext =
                    superApp.superAppContext?.copy(
                        devEnvKey = appInitConf.devEnvKey,
                        multiWorkspaceContext =
                        MultiWorkspaceContext(enabled = true, cid = decodedCid)
                    );
            }
            // A forced language wins; otherwise the device locale tag is used, such as "en-US".
            val forceLang =
                superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()
            val urlParams = mutableListOf(
                UrlParams("api_level", "38"),
                UrlParams(
                    "hl",
                    forceLang
                )
            )
            // On this path envKey is appended whenever the context has one, unlike the published
            // path, which adds it only for development apps.
            superApp.superAppContext?.environmentKey?.let {
                urlParams.add(UrlParams("envKey", it))
            }
            val bootstrapUrl =
                appInitConf.miniAppBootstrapUrl.additionalQueryParameters(urlParams)
            // Non-empty intent params take priority. Null or empty ones fall back to the query
            // string stored in the workspace state, parsed into a JSON object.
            val initialParams =
                if (intent.initParams == null || intent.initParams!!.size() == 0) {
                    QueryStringParser.parseQueryToJsonObject(eitriAppResponse.state.initializationParams)
                } else {
                    intent.initParams!!
                }
            // The version is the fixed label "WORKSPACE", since no published version applies.
            return EitriAppPlayerInput(
                context = EitriAppContext(
                    slug = appInitConf.slug,
                    url = bootstrapUrl,
                    version = "WORKSPACE",
                    openDataType = EitriAppOpenType.WORKSPACE,
                    initialParams = initialParams,
                    appGroup = appInitConf.appGroupId?.let { AppGroupModel(it) },
                ),
                bottomTabViewSimulationRawJson = simulation,
                albCookie = decodedCid,
                openDataType = EitriAppOpenType.WORKSPACE,
                url = bootstrapUrl
            )
        } catch (e: Exception) {
            // Every failure on this path becomes an exception carrying only this message; the
            // original cause survives only in the log.
            val error = "cannot.get.workspace.mini.app.data"
            Log.e("EitriAppPlayerService", error, e)
            throw Exception(error)
        }
    }

    suspend fun loadPublishedInput(intent: OpenEitriAppIntent): EitriAppPlayerInput {
        try {
            val slug = intent.action
            // skipCache is false, so an earlier cached config may be returned.
            val configFetch: ConfigureEitriEnvironmentResponse? =
                superApp.fetchEnvironmentConfig(skipCache = false)
            if (configFetch != null && configFetch.apps != null) {
                // Apps are checked in list order, and the first match wins. An exact slug match is
                // tried first, then membership in the app's slugAlias list.
                val app = configFetch.apps.find { app ->
                    if (app.slug == slug) {
                        return@find true
                    }
                    val slugAlias = app.slugAlias
                    if (slugAlias == null) {
                        return@find false
                    }
                    return@find slugAlias.contains(slug)
                }
                if (app == null) throw Exception("invalid.mini-app.slug:$slug")
                // The package check runs after the lookup, so an unknown slug reports the slug
                // error instead.
                checkBundleIdAllowed(slug, configFetch)
                val splitVersion = pickSplitVersion(app)
                val forceLang =
                    superApp.superAppContext?.forceLanguage ?: Locale.getDefault().toLanguageTag()
                val urlParams = mutableListOf(
                    UrlParams("api_level", "38"),
                    UrlParams(
                        "hl",
                        forceLang
                    )
                )
                // envKey is added only for apps flagged as development. A null flag counts as not
                // development.
                if (app.development == true) {
                    superApp.superAppContext?.environmentKey?.let {
                        urlParams.add(UrlParams("envKey", it))
                    }
                }
                // A chosen split version's URL replaces the app's own URL.
                val bootstrapUrl = (splitVersion?.url ?: app.url)
                    .additionalQueryParameters(urlParams)
                var defaultOpenType = EitriAppOpenType.RUN
                val multiWorkspaceContext = superApp.superAppContext?.multiWorkspaceContext
                // An enabled multi-workspace context, such as one set by loadWorkspaceInput, makes
                // a published app open as WORKSPACE.
                if (multiWorkspaceContext != null && multiWorkspaceContext.enabled) {
                    defaultOpenType = EitriAppOpenType.WORKSPACE
                }
                val albCookie = multiWorkspaceContext?.albCookie;
                val theme = superApp.superAppContext?.theme
                // The version falls back from the split version to the app version and then to
                // "0.0.0".
                return EitriAppPlayerInput(
                    context = EitriAppContext(
                        slug = app.slug,
                        url = bootstrapUrl,
                        version = splitVersion?.version ?: app.version ?: "0.0.0",
                        openDataType = defaultOpenType,
                        initialParams = intent.initParams,
                        appGroup = app.appGroup,
                    ),
                    openDataType = defaultOpenType,
                    url = bootstrapUrl,
                    theme = theme,
                    albCookie = albCookie,
                )
            }
            // This is reached when the config or its app list is null.
            throw Exception("invalid.mini-app.slug:$slug")
        } catch (exception: Exception) {
            Log.e("EitriAppPlayerService", "cannot.get.published.mini.app.data", exception)
            throw exception
        }
    }

    fun checkBundleIdAllowed(
        slug: String,
        response: ConfigureEitriEnvironmentResponse
    ) {
        val configs = response.config
        // A missing config map or key leaves validation off.
        val enableBundleIdValidation =
            configs?.get("enableBundleIdValidation")?.asBoolean ?: false

        // The "eitri-doctor" slug and the "tech.eitri.play" package are both exempt. A null
        // packageName becomes "", which passes only if it matches the bundle id or the allowed
        // list.
        if (enableBundleIdValidation && slug != "eitri-doctor") {
            val packageName: String = superApp.superAppContext?.packageName ?: ""
            if (packageName != "tech.eitri.play") {
                val allowedApps = response.extraAllowedBundleIds ?: emptyList()
                // The package must equal the environment's Android bundle id or appear in
                // extraAllowedBundleIds.
                if (packageName == response.bundleAndroidId || allowedApps.contains(packageName)) {
                    return
                }
                throw Exception("unauthorized.environment.execution: please update your app packageName(${packageName}) in eitri configurations for this environment")
            }
        }
    }

    // Appends each parameter to the URL's query string
    private fun String.additionalQueryParameters(params: List<UrlParams>): String {
        // The URI is rebuilt for each parameter. Names already in the query are appended again,
        // not replaced.
        var uri = Uri.parse(this)
        for (param in params) {
            uri = uri.buildUpon().appendQueryParameter(param.key, param.value).build()
        }
        return uri.toString()
    }

    companion object {
        /**
         * Picks a version by cumulative weight and returns null when there is no split test. The
         * draw is in 0..weightTotal inclusive. With weights 30 and 70, draws 0–30 pick the first
         * version and 31–100 pick the second. An empty version list gives total 0, draw 0 and no
         * match, so the method returns null.
         */
        fun pickSplitVersion(configure: EitriAppOnConfigure): SplitVersion? {
            val splitTest = configure.splitTest
            if (splitTest == null) {
                return null
            }
            var weightTotal = 0;
            val versions = splitTest.versions
            for (version in versions) {
                weightTotal += version.weight
            }
            // Seeding with RandomSeed.seed makes the draw repeat for the same seed, so a given
            // seed and weight list always pick the same version.
            val random = Random(RandomSeed.seed)
            val generateNumber = random.nextInt(weightTotal + 1);
            Log.d("EitriAppPlayerService", "split generatedNumber($generateNumber)")
            var soFar = 0
            for (version in versions) {
                soFar += version.weight
                if (generateNumber <= soFar) {
                    Log.d("EitriAppPlayerService", "split opening.version(${version.version})")
                    return version
                }
            }
            return null
        }
    }
}
