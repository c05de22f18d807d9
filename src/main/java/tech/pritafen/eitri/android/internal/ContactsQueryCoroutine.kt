/*
 * Turns the data rows at uri into one Contact per lookup key. A ContentResolver query projected to
 * ContactProjections.dataColumns is drained into three insertion-ordered maps keyed by lookup:
 * display name, phones and e-mails. The display-name map then drives the output, and each key
 * picks up its lists from the other two maps.
 */
package tech.pritafen.eitri.android.internal

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract
import tech.pritafen.eitri.android.service.model.Contact
import tech.pritafen.eitri.android.service.model.ContactEmail
import tech.pritafen.eitri.android.service.model.ContactPhone

/** Reads contact data rows and groups phone numbers and e-mail addresses by lookup key. */
class ContactsQueryCoroutine(private val resolver: ContentResolver, private val uri: Uri, private val cursorReader: ContactPicker) {


    suspend fun query(): List<Contact> {
        // A null cursor yields an empty list; otherwise use closes the cursor even if reading
        // throws.
        val cursor = resolver.query(uri, ContactProjections.dataColumns, null, null, null)
            ?: return emptyList()
        return cursor.use { c ->
            val phonesByLookup = linkedMapOf<String, MutableList<ContactPhone>>()
            val emailsByLookup = linkedMapOf<String, MutableList<ContactEmail>>()
            val displayNameByLookup = linkedMapOf<String, String>()

            with(cursorReader) {
                while (c.moveToNext()) {
                    // Rows lacking a lookup key or DATA1 are dropped whole and cannot supply a
                    // display name.
                    val lookup = ContactPicker.getStringColumn(c, ContactsContract.Data.LOOKUP_KEY) ?: continue
                    val value = ContactPicker.getStringColumn(c, ContactsContract.Data.DATA1) ?: continue
                    // Only the first kept row per key sets the name: rows (A, Ann) then (A, null)
                    // give Ann, while a null first name stays an empty string.
                    if (!displayNameByLookup.containsKey(lookup)) {
                        displayNameByLookup[lookup] = ContactPicker.getStringColumn(c, ContactsContract.Data.DISPLAY_NAME_PRIMARY) ?: ""
                    }
                    // Rows of other MIME types have already registered the name, so such a key
                    // still yields a Contact with empty lists.
                    when (ContactPicker.getStringColumn(c, ContactsContract.Data.MIMETYPE)) {
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                            // DATA1 is kept as raw, DATA4 may be null, and the label is read only
                            // for TYPE_CUSTOM.
                            phonesByLookup.getOrPut(lookup) { mutableListOf() } += ContactPhone(
                                raw = value,
                                normalized = ContactPicker.getStringColumn(c, ContactsContract.Data.DATA4),
                                type = ContactPicker.phoneTypeLabel(c),
                                label = if (ContactPicker.getPhoneType(c) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) ContactPicker.getStringColumn(c, ContactsContract.CommonDataKinds.Phone.LABEL) else null
                            )
                        }
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                            // Codes other than home, work, mobile and custom map to other, and
                            // only the custom code keeps a label.
                            emailsByLookup.getOrPut(lookup) { mutableListOf() } += ContactEmail(
                                address = value,
                                type = when (ContactPicker.getPhoneType(c)) {
                                    ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "home"
                                    ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "work"
                                    ContactsContract.CommonDataKinds.Email.TYPE_MOBILE -> "mobile"
                                    ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM -> "custom"
                                    else -> "other"
                                },
                                label = if (ContactPicker.getPhoneType(c) == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) ContactPicker.getStringColumn(c, ContactsContract.CommonDataKinds.Email.LABEL) else null
                            )
                        }
                    }
                }
            }

            displayNameByLookup.map { (lookup, displayName) ->
                Contact(
                    lookup,
                    displayName,
                    null,
                    phonesByLookup[lookup].orEmpty(),
                    emailsByLookup[lookup].orEmpty(),
                    emptyList(),
                    null
                )
            }
        }
    }
}
