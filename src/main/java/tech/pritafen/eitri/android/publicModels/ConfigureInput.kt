package tech.pritafen.eitri.android.publicModels

import android.content.Context

/**
 * Input data required to configure the Eitri SDK.
 *
 * @property context Android context.
 * @property version Version of the host application (e.g., "1.0.0").
 * @property environmentKey Identifier for the Eitri environment to connect to.
 * @property certificatePinningConfig Optional certificate pinning configuration.
 * @property customCaTrustConfig Optional custom CA certificate trust configuration.
 * @property debugMode Enables debug mode.
 * @property prefetchResources Enables resource prefetching.
 * @property alternativeInfrastructure Optional configuration for using alternative endpoints.
 * @property maxConfigureTimeout Maximum time in milliseconds to wait for configuration. Default: 20000ms.
 * @property showWorkspaceBanner Whether the workspace banner is shown.
 * @property theme Optional theme configuration.
 */
data class ConfigureInput(
  val context: Context,
  val version: String,
  val environmentKey: String,
  val certificatePinningConfig: CertificatePinningConfig? = null,
  val customCaTrustConfig: CustomCaTrustConfig? = null,
  val debugMode: Boolean = false,
  val prefetchResources: Boolean = false,
  val alternativeInfrastructure: AlternativeInfrastructure? = null,
  var maxConfigureTimeout: Long? = 20000,
  var showWorkspaceBanner: Boolean = false,
  val theme: ThemeConfig? = null
)
