package tech.pritafen.eitri.android.internal

import android.content.Context
import android.util.Log
import tech.pritafen.eitri.android.service.model.ConfigureEitriEnvironmentResponse

/**
 * Looks up the "eitri-doctor" app in the configure response and hands its URL to UrlOpener.
 */
internal class EitriDoctorPrefetcher(
  private val response: ConfigureEitriEnvironmentResponse?,
  private val context: Context,
) {
  /**
   * Searches for an app with slug "eitri-doctor" and passes its URL to UrlOpener.
   */
  fun prefetch() {
    // Does nothing when the response, its app list or an "eitri-doctor" entry is absent; only the
    // first app with that slug is opened.
    response?.apps?.find { it.slug == "eitri-doctor" }?.let { app ->
      UrlOpener.open(context, app.url)
      Log.d("EitriSuperApp", "prefetchResources: completed")
    }
  }
}
