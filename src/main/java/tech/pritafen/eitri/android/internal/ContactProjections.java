/*
 * Two fixed contact column lists. The first leads with contact_id, and the second drops it and
 * adds mimetype.
 */
package tech.pritafen.eitri.android.internal;

public abstract class ContactProjections {
   public static final String[] contactColumns = new String[]{"contact_id", "lookup", "display_name", "data1", "data4", "data2", "data3"};
   public static final String[] dataColumns = new String[]{"lookup", "display_name", "mimetype", "data1", "data4", "data2", "data3"};
}
