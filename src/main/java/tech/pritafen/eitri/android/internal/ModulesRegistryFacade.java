/*
 * Registers modules. Each registration picks a namespace, builds a fresh ModuleContextProvider
 * that shares this facade's context supplier and expose bridge, and starts the module with it. The
 * namespace is then recorded in a set, and a ModuleMetadata entry is recorded in an
 * insertion-ordered map. A repeated namespace logs a warning and replaces the earlier metadata
 * entry.
 */
package tech.pritafen.eitri.android.internal;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;

import tech.eitri.android.contracts.EitriModule;
import tech.eitri.android.contracts.EitriModuleRegistry;
import tech.eitri.android.contracts.ModuleVersion;

public final class ModulesRegistryFacade implements EitriModuleRegistry {
   public final Function0 contextSupplier;
   public final Function4 exposeBridge;
   public final LinkedHashSet registeredNamespaces;
   public final LinkedHashMap moduleHandles;

   public ModulesRegistryFacade(Function0 contextSupplier, Function4 exposeBridge) {
      super();
      this.contextSupplier = contextSupplier;
      this.exposeBridge = exposeBridge;
      this.registeredNamespaces = new LinkedHashSet();
      this.moduleHandles = new LinkedHashMap();
   }

   public final void register(EitriModule module, String namespace) {
      // Fails only when the argument is null or empty and module.namespace() is empty too.
      boolean invalidNamespace = (namespace == null || namespace.length() == 0) && module.namespace().length() <= 0;
      if (invalidNamespace) {
         throw new IllegalArgumentException("registerModule.invalid.namespace");
      } else {
         // An explicit non-empty namespace wins over the module's own one
         String namespaceStr = namespace == null || namespace.length() == 0 ? module.namespace() : namespace;
         if (this.registeredNamespaces.contains(namespaceStr)) {
            Log.w("ModulesRegistryFacade", "⚠️ Warning: Module namespace '" + namespaceStr + "' is already registered and will be overwritten");
         }

         ModuleVersion version = module.version();
         ModuleContextProvider moduleContext = new ModuleContextProvider(this.contextSupplier, this.exposeBridge);
         // Namespace and version are set before start, so the module can call exposeMethod while
         // it is starting.
         moduleContext.namespace = namespaceStr;
         moduleContext.version = version;
         // start runs before anything is recorded. If it throws, the namespace and metadata for
         // this module are not stored.
         module.start(moduleContext);
         this.registeredNamespaces.add(namespaceStr);
         this.moduleHandles.put(namespaceStr, new ModuleMetadata(namespaceStr, version));
      }
   }
}
