/*
 * Stands in for the contacts provider in tests. Every query returns a new cursor holding the same
 * single phone row, and every write path does nothing.
 */
package tech.pritafen.eitri.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/** The contacts app's provider, as the tests stand it in: one picked phone row for any query. */
class FakeContactsProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * The URI, projection, selection and sort are all ignored. Columns always come back in this
     * fixed order, so readers must look them up by name. The row gives the number twice: formatted
     * in data1 and compact in data4.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("contact_id", "lookup", "display_name", "data1", "data4", "data2", "data3")).apply {
            addRow(arrayOf<Any?>("7", "lookup-ana", "Ana Lima", "+55 11 99999-0000", "+5511999990000", 2, null))
        }

    /**
     * There is no MIME type, and inserts, deletes and updates change nothing, so callers get null
     * or zero.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
