/*
 * Adapts a comparator over file names into a raw Comparator over EitriFile objects, so that lists
 * of files can be sorted by name.
 */
package tech.pritafen.eitri.android.internal;

import java.util.Comparator;

import tech.pritafen.eitri.android.service.model.EitriFile;

// Orders files by applying the given comparator to their names
public final class FileNameComparator implements Comparator {
   public final Comparator delegate;

   public FileNameComparator(Comparator delegate) {
      this.delegate = delegate;
   }

   @Override
   public final int compare(Object a, Object b) {
      // Both arguments must be EitriFile instances, or a ClassCastException is thrown. The names
      // are passed to the delegate as they are.
      return this.delegate.compare(((EitriFile)a).getFileName(), ((EitriFile)b).getFileName());
   }
}
