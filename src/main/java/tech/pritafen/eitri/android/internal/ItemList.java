/*
 * Wraps one raw ArrayList, created empty and never replaced, for callers to fill.
 */
package tech.pritafen.eitri.android.internal;

import java.util.ArrayList;

public final class ItemList {

    public final ArrayList items = new ArrayList();
}
