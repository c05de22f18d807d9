/*
 * Process-wide, insertion-ordered map with raw key and value types.
 */
package tech.pritafen.eitri.android.internal;

import java.util.LinkedHashMap;

public abstract class ViewRegistry {
    public static final LinkedHashMap entries;

    static {
        entries = new LinkedHashMap();
    }

}
