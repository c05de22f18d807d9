/*
 * Turns a single name=value cookie string into a list holding at most one Cookie, bound to the
 * bootstrap URL's host with path "/" and 172800 as its last argument. An empty or malformed input
 * gives an empty list.
 */
package tech.pritafen.eitri.android.utils

import tech.pritafen.eitri.android.models.Cookie
import java.net.URI

class WorkspaceUtils {
    companion object {
        fun generateAlbCookies(bootstrapUrl: String, albCookie: String): List<Cookie> {
            val cookies = mutableListOf<Cookie>()

            if (albCookie.isEmpty()) {
                return cookies
            }

            // expected format: name=value; the value may hold "=" too, such as Base64 padding
            val albCookiePair = albCookie.split("=", limit = 2)

            // A string with no "=" gives an empty list. "a=b=c" gives name "a" and value "b=c",
            // and "a=" gives an empty value.
            if (albCookiePair.size != 2) {
                return cookies
            }

            val cookieName = albCookiePair[0]
            val cookieValue = albCookiePair[1]
            // URI throws URISyntaxException for a malformed bootstrapUrl; a URL with no host gives
            // an empty host.
            val host = URI(bootstrapUrl).host ?: ""

            val cookie = Cookie(
                cookieName,
                cookieValue,
                host,
                "/",
                172800
            )

            cookies.add(cookie)
            return cookies
        }
    }
}
