/*
 * A Kotlin Function1 callback that holds one handler and one request code, and on each invocation
 * unregisters that request code from that handler and returns Unit.
 */
package tech.pritafen.eitri.android.internal;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import tech.eitri.android.contracts.ActivityResultHandler;

// Unregisters the activity result handler once the awaiting continuation is cancelled
public final class ActivityResultUnregisterCallback implements Function1<Throwable, Unit> {
   public final ActivityResultHandler handler;
   public final int requestCode;

   public ActivityResultUnregisterCallback(ActivityResultHandler handler, int requestCode) {
      this.handler = handler;
      this.requestCode = requestCode;
   }

   @Override
   public final Unit invoke(Throwable cause) {
      // The cause argument is never read. Cancellation, a failure or a null cause all lead to the
      // same unregister call.
      this.handler.unregisterActivityResultHandler(this.requestCode);
      return Unit.INSTANCE;
   }
}
