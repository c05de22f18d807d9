/*
 * Draws one random long when the class is first initialized and keeps it for the life of the
 * process.
 */
package tech.pritafen.eitri.android.internal;

import java.util.Random;

public final class RandomSeed {
   public static final long seed = (new Random()).nextLong();
}
