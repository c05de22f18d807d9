/*
 * Computes (str.hashCode() + prime) * initialValue with wrapping int arithmetic. For example, "a",
 * 1 and 2 give (97+1)*2=196.
 */
package tech.pritafen.eitri.android.internal;

public abstract class HashUtils2 {
    public static final int hash(String str, int prime, int initialValue) {
        return (str.hashCode() + prime) * initialValue;
    }
}
