/*
 * The context handed to one module. context() asks the supplier for the current AppContext on each
 * call. exposeMethod forwards a method name, together with the module's namespace and version, to
 * the shared expose bridge. The registry must set namespace before any exposeMethod call.
 */
package tech.pritafen.eitri.android.internal;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

import tech.eitri.android.contracts.AppContext;
import tech.eitri.android.contracts.EitriContextProvider;
import tech.eitri.android.contracts.ModuleVersion;

public final class ModuleContextProvider implements EitriContextProvider {
   public final Function0 contextSupplier;
   public final Function4 exposeBridge;
   /**
    * The registry sets this and version right after construction and before the module starts.
    * Volatile makes the values visible to other threads.
    */
   public volatile String namespace;
   public volatile ModuleVersion version;

   public ModuleContextProvider(Function0 contextSupplier, Function4 exposeBridge) {
      super();
      this.contextSupplier = contextSupplier;
      this.exposeBridge = exposeBridge;
   }

   public final AppContext context() {
      return (AppContext)this.contextSupplier.invoke();
   }

   public final void exposeMethod(String methodName, Function2 handler) {
      String currentNamespace = this.namespace;
      if (currentNamespace != null) {
         // The handler is wrapped in an ExposeMethodContinuation before it is handed to the
         // bridge. The version is passed as it is and may be null if it was never set.
         this.exposeBridge.invoke(currentNamespace, methodName, this.version, new ExposeMethodContinuation(handler, null));
         return;
      }
      // Exposing before a namespace is set throws instead of registering the method under no
      // namespace.
      throw new IllegalStateException("module.namespace.not.set");
   }
}
