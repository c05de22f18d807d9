/*
 * Reads the first row of a contact query on the given URI and turns it into a Contact with at most
 * one phone entry. The id comes from the lookup key, or from the contact id column when the lookup
 * key is absent. The row is dropped, giving null, when both are missing. Columns are read by name
 * through ContactPicker helpers, and the cursor is closed on every path.
 */
package tech.pritafen.eitri.android.internal

import android.content.ContentResolver
import android.net.Uri
import android.provider.ContactsContract
import tech.pritafen.eitri.android.service.model.Contact
import tech.pritafen.eitri.android.service.model.ContactPhone

class ContactQueryJob(
    private val resolver: ContentResolver,
    private val uri: Uri,
    private val helper: ContactPicker,
) {
    suspend operator fun invoke(): Contact? {
        val cursor =
            resolver.query(
                uri,
                ContactProjections.contactColumns,
                null,
                null,
                null,
            ) ?: return null
        // use closes the cursor even on the early return@use null exits, because those leave only
        // the lambda and not the method.
        return cursor.use {
            if (!it.moveToFirst()) return@use null
            val lookupKey =
                ContactPicker.getStringColumn(it, ContactsContract.Contacts.LOOKUP_KEY)
                    ?: ContactPicker.getStringColumn(it, ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    ?: return@use null
            val number = ContactPicker.getStringColumn(it, ContactsContract.CommonDataKinds.Phone.NUMBER)
            val displayName =
                ContactPicker.getStringColumn(it, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME).orEmpty()
            // A row with no number yields an empty phone list rather than a phone whose number is
            // null.
            val phones =
                if (number == null) {
                    emptyList()
                } else {
                    val normalized =
                        ContactPicker.getStringColumn(it, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                    val typeLabel = ContactPicker.phoneTypeLabel(it)
                    // The LABEL text is kept only when the phone type is TYPE_CUSTOM; for a home
                    // or mobile type it becomes null even if the column holds text.
                    val customLabel =
                        ContactPicker
                            .getStringColumn(it, ContactsContract.CommonDataKinds.Phone.LABEL)
                            .takeIf { _ -> ContactPicker.getPhoneType(cursor) == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM }
                    listOf(ContactPhone(number, normalized, typeLabel, customLabel))
                }
            Contact(
                id = lookupKey,
                displayName = displayName,
                structuredName = null,
                phones = phones,
                emails = emptyList(),
                addresses = emptyList(),
                organization = null,
            )
        }
    }
}
