/*
 * Converts JSON between three forms: text parsed into Gson JsonObject trees, org.json JSONObject
 * trees turned into Android Bundle instances, and string maps turned into JsonObject. Bundle
 * conversion walks each key and hands every value to putAny, which picks the typed Bundle setter
 * from the runtime class; array elements that are JSONObject instances are first converted to
 * nested Bundles. The shared baseGson getter builds a new Gson on every access, so no Gson state
 * is kept between calls.
 */
package tech.pritafen.eitri.android.utils

import android.os.Bundle
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.ToNumberPolicy
import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject
import tech.pritafen.eitri.android.internal.StringJsonDeserializer

class JsonUtils {

    companion object {

        fun parseToJsonObjectOrNull(json: String?): JsonObject? {
            json ?: return null
            return try {
                // Valid JSON that is not an object, such as an array or a bare number, gives null
                // through takeIf instead of failing at asJsonObject.
                JsonParser.parseString(json)?.takeIf { it.isJsonObject }?.asJsonObject
            } catch (_: Exception) {
                // Malformed text gives null rather than throwing, so callers only need to handle
                // null.
                null
            }
        }

        /**
         * A null value, or a class with no branch below, writes nothing, so the key is simply
         * absent from the Bundle.
         */
        private fun putAny(bundle: Bundle, key: String, value: Any?) {

            if (value == null) return

            when (value) {
                is Double -> bundle.putDouble(key, value)
                is Long -> bundle.putLong(key, value)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Bundle -> bundle.putBundle(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Float -> bundle.putFloat(key, value)
                is ArrayList<*> -> {
                    // Only the first element decides how the whole list is stored, and an empty
                    // list is not stored at all.
                    if (value.isNotEmpty()) {
                        if (value[0] is Parcelable) {
                            bundle.putParcelableArrayList(key, value as ArrayList<Parcelable>)
                        } else if (value[0] is Serializable) {
                            // The ArrayList itself is Serializable, so the whole list is stored as
                            // one serializable value.
                            bundle.putSerializable(key, value)
                        }
                    }
                }
            }
        }

        @Throws(Exception::class)
        fun convertJSONObjectToBundle(from: JSONObject): Bundle {
            val result = Bundle()

            val keys = from.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // get throws on a missing key, which is why the method declares Exception; keys
                // here always come from the object itself.
                val value = from.get(key)


                if (value is JSONArray) {
                    val items = arrayListOf<Any?>()
                    for (i in 0..< value.length()) {
                        val item = value[i]
                        if (item is JSONObject) {
                            // Example: {"a":[1,{"b":2}]} gives items [1, Bundle(b=2)]; the first
                            // element is an Integer, so putAny stores the list through
                            // putSerializable.
                            items.add(convertJSONObjectToBundle(item))
                        } else {
                            items.add(item)
                        }
                    }
                    if (items.size > 0) {
                        putAny(result, key, items)
                    }
                } else {
                    putAny(result, key, value)
                }
            }

            return result
        }

        /**
         * Integral numbers read as Object become Long and the rest become Double, and null fields
         * are still written when serializing.
         */
        val baseGson: Gson
            get() = GsonBuilder()
                .serializeNulls()
                .setObjectToNumberStrategy(
                    ToNumberPolicy.LONG_OR_DOUBLE
                )
                .registerTypeAdapter(
                    String::class.java,
                    StringJsonDeserializer()
                )
                .create()

        fun convertMapToJsonObject(map: Map<String, String>): JsonObject {
            // Every value in a Map<String, String> comes out as a JSON string primitive, so "1"
            // stays text and does not become a number.
            return JsonParser.parseString(baseGson.toJson(map)).asJsonObject
        }
    }
}
