/*
 * A checked exception that always carries the message key Eitri.StorageServiceError.slugNotFound.
 */
package tech.pritafen.eitri.android.internal;

public final class StorageSlugNotFoundException extends Exception {
   public StorageSlugNotFoundException() {
      super("Eitri.StorageServiceError.slugNotFound");
   }
}
