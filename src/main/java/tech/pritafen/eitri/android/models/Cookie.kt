/*
 * Builds a cookie header string whose expiry is the current time plus maxAge seconds, written in
 * GMT.
 */
package tech.pritafen.eitri.android.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class Cookie(val name: String, val value: String, val domain: String,
             val path: String, val maxAge: Int) {

    fun toCookieString(): String {
        val calendar = Calendar.getInstance()
        // For example, maxAge 3600 at 12:00 GMT gives an expiry of 13:00 GMT, while a negative
        // maxAge gives an expiry in the past.
        calendar.add(Calendar.SECOND, maxAge)
        val expires = calendar.time
        // The English locale keeps day and month names the same whatever the device locale is.
        val dateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH)
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")

        val expiryRFC = dateFormat.format(expires)

        return "$name=$value; domain=$domain; " +
                "path=$path; expires=$expiryRFC"
    }
}
