package tech.pritafen.eitri.android.service.model

/** A phone number as stored, its normalized form, its type ("mobile", "home", ...) and custom label. */
data class ContactPhone(
    val raw: String,
    val normalized: String?,
    val type: String,
    val label: String?,
)

/** An e-mail address with its type ("home", "work", ...) and custom label. */
data class ContactEmail(
    val address: String,
    val type: String,
    val label: String?,
)

/** A postal address, formatted as the contacts provider holds it. */
data class ContactAddress(
    val formatted: String,
    val type: String,
    val label: String?,
)

/** The contact's company and job title. */
data class ContactOrganization(
    val company: String?,
    val title: String?,
)

/** The parts of the contact's name. */
data class ContactStructuredName(
    val givenName: String?,
    val middleName: String?,
    val familyName: String?,
)
