/*
 * Empty final class with no fields or methods, so it carries no state.
 */
package tech.pritafen.eitri.android.internal;

public final class Placeholder {
}
