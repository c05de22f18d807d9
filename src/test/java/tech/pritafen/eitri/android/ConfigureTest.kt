/*
 * Robolectric tests of machine setup. A non-blank environment key lets configure complete the
 * isConfigured deferred. A key made only of spaces makes configure throw and leaves that deferred
 * uncompleted.
 */
package tech.pritafen.eitri.android

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tech.pritafen.eitri.android.publicModels.ConfigureInput

@RunWith(RobolectricTestRunner::class)
class ConfigureTest {
    /**
     * A getter, so each use reads Robolectric's application for the current test.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun configureCompletesIsConfigured() = runBlocking {
        val machine = EitriMachine()
        machine.configure(ConfigureInput(context = context, version = "1.0.0", environmentKey = "env-key"))
        assertTrue(machine.isConfigured().await())
    }

    @Test
    fun blankEnvironmentKeyIsRefused() = runBlocking {
        val machine = EitriMachine()
        val error = runCatching {
            // A key made only of spaces counts as blank.
            machine.configure(ConfigureInput(context = context, version = "1.0.0", environmentKey = "  "))
        }.exceptionOrNull()
        assertEquals("Eitri.environmentKey.missing", error?.message)
        // The deferred is not awaited here, because awaiting one that never completes would hang
        // the test; only isCompleted is checked.
        assertTrue(!machine.isConfigured().isCompleted)
    }
}
