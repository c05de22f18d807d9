/*
 * Returns the process-wide CacheService, building it on first use over a DataStore named
 * cacheServiceCollection that is created from the given context.
 */
package tech.pritafen.eitri.android.internal;

import android.content.Context;

public abstract class CacheServiceLocator {
   // Lazily creates the shared cache service with double-checked locking
   public static CacheService getCacheService(Context context) {
      // The unlocked read skips locking once the instance exists. The second read inside the lock
      // stops two racing threads from each building a service.
      CacheService instance = CacheService.instance;
      if (instance != null) {
         return instance;
      }
      synchronized (CacheService.lock) {
         CacheService current = CacheService.instance;
         if (current == null) {
            return CacheService.instance = new CacheService(new DataStoreAdapter(StorageService.createDataStore(context, "cacheServiceCollection")));
         }
         return current;
      }
   }
}
