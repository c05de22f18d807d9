/*
 * Decides whether a deeplink URL can be handled by an installed activity. It builds an ACTION_VIEW
 * intent and asks the package manager to resolve it, using the UI context of a weakly held
 * SuperApp. Failures before the intent is built propagate to the caller. Failures while building
 * or resolving the intent are logged and give false.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import java.lang.ref.WeakReference;

import tech.pritafen.eitri.android.SuperApp;

import tech.pritafen.eitri.android.service.model.DeeplinkInput;

public final class DeeplinkChecker {
    public final WeakReference<SuperApp> superAppRef;

    public DeeplinkChecker( SuperApp superApp) {
        super();
        this.superAppRef = new WeakReference<>(superApp);
    }

   public final boolean canOpen( DeeplinkInput input) {
    try {
        boolean canResolveActivity;
        String url = input.getUrl();
        Log.d("DeeplinkService", "canOpen.url (" + url + ')');
        SuperApp superApp = this.superAppRef.get();
        // Once the SuperApp has been collected, this checked Exception escapes unchanged through
        // the outer catch and rethrow.
        if (superApp == null) {
            throw new Exception("SuperApp.instance.disposed");
        } else {
            // getAndroidUIContext throws when no activity is set, and that exception also
            // reaches the caller.
            Context context = superApp.getEitriMachineContext().getAndroidUIContext();
            
            String currentUrl = input.getUrl();
            // A null or empty URL gives false before any intent is created.
            if (currentUrl != null && currentUrl.length() != 0) {
                // From here on, parse and resolve errors are swallowed and reported as false,
                // unlike errors raised earlier in the method.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(input.getUrl()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PackageManager pm = context.getPackageManager();
                    canResolveActivity = intent.resolveActivity(pm) != null;
                    Log.d("DeeplinkService", "canOpen.canResolveActivity (" + canResolveActivity + ')');
                    return canResolveActivity;
                } catch (Exception e) {
                    Log.e("DeeplinkService", "canOpen.error", e);
                    return false;
                }
            } else {
                Log.d("DeeplinkService", "canOpen.url is null");
                return false;
            }

        }
    } catch (Throwable thrown) {
        // Every throwable from the outer block is passed on as is, without wrapping, even though
        // the method declares no throws clause.
        throw rethrow(thrown);
      }
    }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so no ClassCastException occurs. The RuntimeException return type
      // lets callers write "throw rethrow(...)" so the compiler sees the path end.
      throw (T) thrown;
   }
}
