package tech.pritafen.eitri.android.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Cookie(val name: String, val value: String, val domain: String,
             val path: String, val maxAge: Int) {

    fun toCookieString(): String {
        val id = Calendar.getInstance()
        // Expiry is now plus maxAge seconds; a negative maxAge gives a past expiry.
        id.add(Calendar.SECOND, maxAge)
        val expires = id.time
        // Locale.ENGLISH keeps day and month names English whatever the device locale.
        val dateF = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        dateF.timeZone = TimeZone.getTimeZone("GMT")

        val expiryRFC = dateF.format(expires)

        return "$name=$value; domain=$domain; " +
                "path=$path; expires=$expiryRFC"
    }
}
