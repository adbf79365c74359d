/*
 * Builds a Gson whose boolean fields accept JSON booleans, numbers and strings, by registering one
 * lenient deserializer for both Boolean and primitive boolean.
 */
package com.sytarex.pos.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

public class GsonHelper {

    // Accepts booleans sent as true/false, numbers or "1"/"true" strings
    private static final JsonDeserializer<Boolean> BOOLEAN_DESERIALIZER = new JsonDeserializer<Boolean>() {
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return false;
            }
            if (json.isJsonPrimitive()) {
                JsonPrimitive prim = json.getAsJsonPrimitive();
                if (prim.isBoolean()) {
                    return prim.getAsBoolean();
                } else if (prim.isNumber()) {
                    // getAsInt truncates, so 0.5 gives 0 and therefore false; any other nonzero
                    // number is true.
                    return prim.getAsInt() != 0;
                } else if (prim.isString()) {
                    String str = prim.getAsString().trim();
                    // Only "1" and "true" (in any case) count as true. Strings such as "yes" or
                    // "0" give false, and so do arrays and objects.
                    return "1".equals(str) || "true".equalsIgnoreCase(str);
                }
            }
            return false;
        }
    };

    public static Gson create() {
        return new GsonBuilder()
                .registerTypeAdapter(Boolean.class, BOOLEAN_DESERIALIZER)
                .registerTypeAdapter(boolean.class, BOOLEAN_DESERIALIZER)
                .create();
    }
}
