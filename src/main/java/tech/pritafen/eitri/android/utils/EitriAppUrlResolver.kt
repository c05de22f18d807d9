/*
 * Parses Eitri deep links. The companion turns a query string into a JSON object of init params.
 * generateOpenIntent URL-decodes a candidate URL, requires its host to end with an authorized
 * suffix, and reads the open type, action and optional context from the first three path segments.
 */
package tech.pritafen.eitri.android.utils

import android.net.Uri
import com.google.gson.JsonObject
import java.net.URLDecoder
import tech.pritafen.eitri.android.models.AUTHORIZED_DOMAIN_SUFFIX
import tech.pritafen.eitri.android.models.EitriAppOpenType
import tech.pritafen.eitri.android.models.OpenEitriAppIntent

class EitriAppUrlResolver {
    companion object {
        fun extractInitParamsFromDeeplink(deepLink: String): JsonObject? {
            // Only the text between the first and second "?" becomes the query, and a link without
            // "?" yields null.
            val queryString = deepLink.split("?")

            if (queryString.size <= 1) {
                return null
            }

            val params = convertStringInitParamsToJson(queryString[1])

            return params
        }

        fun convertStringInitParamsToJson(params: String?): JsonObject? {
            if (params == null || params.isEmpty()) {
                return null
            }

            // A pair without "=" maps its text to itself, "a=b=c" maps a to c, and a repeated key
            // keeps its last value.
            val initParamsMap = params.split("&")
                .map { it.split("=") }
                .associate { it.first() to it.last() }

            return JsonUtils.convertMapToJsonObject(initParamsMap)
        }
    }

    private fun hasValidDomain(domain: String): Boolean {
        AUTHORIZED_DOMAIN_SUFFIX.forEach {
            if (domain.endsWith(it)) {
                return true
            }
        }

        return false
    }

    fun generateOpenIntent(candidateUrl: String): OpenEitriAppIntent {
        val parsedUrl = Uri.parse(URLDecoder.decode(candidateUrl)) ?: throw Error("not.valid.mini.app.deeplink")

        if(parsedUrl.host == null || !hasValidDomain(parsedUrl.host!!)) {
            throw Exception("invalid.url.domain")
        }

        // The path "/t/a/c" splits to ["", "t", "a", "c"], giving type "t", action "a" and context
        // "c". A missing action becomes "".
        val pathNameSplit = parsedUrl.path.toString().split("/")

        if(pathNameSplit.isEmpty()) {
            throw Exception("invalid.eitriApp.type")
        }

        val type = if(pathNameSplit.size > 1) pathNameSplit[1] else ""

        val eitriAppOpenType = EitriAppOpenType.values().firstOrNull { it.type == type }
            ?: throw Exception("invalid.eitriApp.actionType")

        val action = if(pathNameSplit.size > 2) pathNameSplit[2] else ""
        val context = if(pathNameSplit.size > 3) pathNameSplit[3] else null

        return OpenEitriAppIntent(
            type = eitriAppOpenType,
            action = action,
            context = context
        )
    }
}
