/*
 * Holds one machine instance's Android context and current activity, keyed by instanceId. The
 * activity is kept weakly, and getActivity throws once it is unset or collected. getAndroidContext
 * throws while androidContext is null. A callback stored by setNextPlayerCallback waits until
 * setActivity receives a non-null activity, then runs once with that activity and is cleared.
 */
package tech.pritafen.eitri.android.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;

public final class MachineContext {
    public final String instanceId;
    public WeakReference activityRef;
    public WeakReference pendingActivityRef;
    public Context androidContext;
    public Function1 nextPlayerCallback;

    public MachineLoader superApp;
    public String label;

    public MachineContext(String instanceId) {
        super();
        // Starting with empty references instead of null lets getActivity call get() directly and
        // throw its own exception.
        this.activityRef = new WeakReference(null);
        this.pendingActivityRef = new WeakReference(null);
        this.instanceId = instanceId;
    }

    public final void setActivity(Activity activity) {
        this.activityRef = new WeakReference(activity);
        // A waiting callback is resolved with the first non-null activity and then cleared.
        Object pending = this.nextPlayerCallback;
        if (pending != null) {
            // A null activity still replaces activityRef but leaves the callback pending for a
            // later call.
            if (activity == null) return;
            Log.d("recoverState", "EitriMachineContext.waitForNextPlayer.resolved callback(" + pending + ") (" + this.instanceId + ')');
            Function1 callback = (Function1) pending;
            callback.invoke(activity);
            // The callback is cleared only after it returns. If invoke throws, the callback stays
            // set and runs again on the next non-null setActivity.
            this.nextPlayerCallback = null;
        }
    }

   public final Context getAndroidContext() {
      Context context = this.androidContext;
      if (context != null) {
         return context;
      } else {
         String message = "EitriMachineContext.getAndroidContext.error.instanceId (" + this.instanceId + ')';
         System.out.println(message);
         Log.d("recoverState", "EitriMachineContext.getAndroidContext.error.instanceId (" + this.instanceId + ')');
         // The checked Exception reaches callers unwrapped, even though the method declares no
         // throws clause.
         throw rethrow(new Exception("android.context.not.found"));
      }
   }

    public final Activity getActivity() {
        Activity activity = (Activity)this.activityRef.get();
        if (activity != null) {
            return activity;
        } else {
            String message = "EitriMachineContext.getAndroidUIContext.error.instanceId (" + this.instanceId + ')';
            System.out.println(message);
            throw rethrow(new Exception("android.ui.context.not.found"));
        }
    }

    public final void setNextPlayerCallback(Function1 callback) {
        // Any earlier pending callback is overwritten and will not run.
        this.nextPlayerCallback = callback;
        Log.d("recoverState", "waitForNextPlayer.set.nextPlayerSetCallback(" + this.nextPlayerCallback + ") callback(" + callback + ')');
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
