/*
 * Restarts the app by launching EitriRestartActivity from the given context, passing along the pid
 * of the calling process.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import tech.pritafen.eitri.android.lifecycle.EitriRestartActivity;

public abstract class EitriRestarter {
   public EitriRestarter() {
      super();
   }

   public static final void restartApp(Context context) {
      // A null context fails at once with an IllegalStateException that carries a message key.
      if (context == null) {
         throw new IllegalStateException("eitriRestart.error.contextIsNull");
      } else {
         int pid = android.os.Process.myPid();
         Log.i("recoverState", "EitriLifecycleService.restartApp pid(" + pid + ')');
         Intent restartIntent = new Intent(context, EitriRestartActivity.class);
         // Android requires NEW_TASK when an activity is started from a non-Activity context such
         // as the application.
         restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         // The same pid that was logged above is handed to the restart activity under the
         // eitri_main_process_pid key.
         restartIntent.putExtra("eitri_main_process_pid", pid);
         context.startActivity(restartIntent);
      }
   }
}
