package tech.pritafen.eitri.android.internal;

/**
 * Holds no state and offers only a no-argument constructor.
 */
public final class EmptyHolderB {
   public EmptyHolderB() {
      super();
   }
}
