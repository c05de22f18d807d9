/*
 * A Gson deserializer that returns the text of a JSON string and throws JsonParseException for
 * every other kind of element.
 */
package tech.pritafen.eitri.android.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

// Accepts only JSON string primitives
public final class StringJsonDeserializer implements JsonDeserializer {
    public static String deserializeString(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Objects, arrays and JsonNull all fail this check and end in the no.value.found error.
        if (json.isJsonPrimitive()) {
            JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
            if (jsonPrimitive.isString()) {
                return jsonPrimitive.getAsString();
            }

            // Numbers and booleans end here, with the primitive added to the message. For example,
            // 42 gives string.required.but.other.type.found: 42.
            throw new JsonParseException("string.required.but.other.type.found: " + jsonPrimitive);
        }

        throw new JsonParseException("string.required.but.no.value.found");
    }

    @Override
    public final Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // typeOfT and context do not affect the result. The static helper does all the work.
        return deserializeString(json, typeOfT, context);
    }
}
