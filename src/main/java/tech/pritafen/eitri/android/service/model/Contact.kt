/*
 * Holds one contact. The id, display name and phone, email and address lists are required, while
 * structured name and organization may be null.
 */
package tech.pritafen.eitri.android.service.model

data class Contact(
    val id: String,
    val displayName: String,
    val structuredName: ContactStructuredName?,
    val phones: List<ContactPhone>,
    val emails: List<ContactEmail>,
    val addresses: List<ContactAddress>,
    val organization: ContactOrganization?,
)
