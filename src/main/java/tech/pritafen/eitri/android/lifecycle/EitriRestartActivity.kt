/*
 * Kills the process whose pid arrives in the "eitri_main_process_pid" extra, then starts this
 * package's launcher activity in a new, cleared task. Any exception along the way is only logged.
 * The finally block always finishes the activity and exits this process with status 0, so the
 * process running this activity never outlives onCreate, even when the relaunch fails.
 */
package tech.pritafen.eitri.android.lifecycle

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.os.StrictMode
import android.util.Log

/**
 * Launches the application and kills the main process.
 */
class EitriRestartActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {

            // Defaults to -1 when the extra is absent, and that value is passed to killProcess
            // unchanged.
            val pidToKill = intent.getIntExtra("eitri_main_process_pid", -1)
            val currentPid = Process.myPid()

            Log.i(
                "recoverState",
                "EitriRestartActivity.onCreate pidToKill($pidToKill) currentPid($currentPid)"
            )

            Process.killProcess(pidToKill)

            // permitUnsafeIntentLaunch relaxes StrictMode's unsafe intent launch check for the
            // startActivity below, and is applied only on SDK levels above S.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
                val builder = StrictMode.VmPolicy.Builder(StrictMode.getVmPolicy())
                StrictMode.setVmPolicy(builder.permitUnsafeIntentLaunch().build())
            }

            val launchIntent = createRestartIntent(this)
            Log.i("recoverState", "EitriRestartActivity.onCreate launchIntent($launchIntent)")
            startActivity(launchIntent)
        } catch (e: Exception) {
            Log.e("recoverState", "EitriRestartActivity.onCreate.error", e)
        } finally {
            Log.i("recoverState", "EitriRestartActivity.finally")
            finish()
            // Exit runs even after a caught exception, so a failed relaunch still ends this
            // process rather than leaving an empty activity behind.
            Runtime.getRuntime().exit(0)
        }
    }

    companion object {
        @JvmStatic
        fun createRestartIntent(activity: EitriRestartActivity): Intent {
            val packageName = activity.packageName
            val launchIntent = activity
                .packageManager
                .getLaunchIntentForPackage(packageName)

            return if (launchIntent != null) {
                launchIntent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                launchIntent
            } else {
                throw IllegalStateException(
                    "eitriRestart.error.noDefaultIntent($packageName)"
                )
            }
        }
    }
}
