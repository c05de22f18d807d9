package tech.pritafen.eitri.android.internal

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Waits for the loader's initial delay, then loads the app on the main thread.
 */
internal class AppLoaderDelayCoroutine(private val loader: EitriAppLoaderFragment) {
    suspend fun load() {
        // A zero or negative delay skips waiting entirely.
        if (loader.eitriAppLoaderInput.initialDelay > 0) {
            delay(loader.eitriAppLoaderInput.initialDelay)
        }

        val input = loader.eitriAppLoaderInput
        // Loading always runs on the main dispatcher, whatever dispatcher the delay ran on.
        withContext(Dispatchers.Main) {
            loader.loadEitriApp(input)
        }
    }
}
