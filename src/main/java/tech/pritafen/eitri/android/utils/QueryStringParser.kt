package tech.pritafen.eitri.android.utils

import com.google.gson.JsonObject

abstract class QueryStringParser {
    companion object {

        @JvmStatic
        fun parseQueryToJsonObject(query: String?): JsonObject? {
            if (query.isNullOrEmpty()) return null

            val bundle = query
                .split("&")
                .map {
                    it.split("=", limit = 2)
                }
                .associate {
                    // "a=b=c" keeps "b=c", a bare "flag" maps to itself, and a repeated key keeps
                    // its last value.
                    it.first() to it.last()
                }

            return JsonUtils.convertMapToJsonObject(bundle)
        }
    }
}
