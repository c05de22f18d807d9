package tech.pritafen.eitri.android.models

import tech.pritafen.eitri.android.publicModels.AlternativeInfrastructure
import tech.pritafen.eitri.android.publicModels.ThemeConfig
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse

/**
 * What configure learned about the host, and the state of the running Eitri app. The fields set by
 * configure are fixed; the rest change while apps run.
 */
data class SuperAppContext(
    val version: String,
    val environmentKey: String,
    val theme: ThemeConfig,
    val debugMode: Boolean,
    val packageName: String,
    val showWorkspaceBanner: Boolean,
    val alternativeInfrastructure: AlternativeInfrastructure?,
    val maxConfigureTimeout: Long?,
    var currentEitriAppContext: EitriAppContext? = null,
    var forceLanguage: String? = null,
    var multiWorkspaceContext: MultiWorkspaceContext = MultiWorkspaceContext(),
    var safeAreaInsets: SafeAreaInsets? = null,
    var environmentConfig: ConfigureEitriEnvironmentResponse? = null,
    var devEnvKey: String? = null,
)
