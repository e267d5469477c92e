/*
 * Each operation key maps to an object of names and values, so a property named under two
 * operations lands under both, where Amplitude's Identify ignores the second operation.
 */
package b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Amplitude's identify operations (obfuscated names). It collects the operations as
 * Amplitude sends them, e.g. {"$set":{"level":3}}; toString gives that JSON.
 */
public class j {
    private final JSONObject mOperations = new JSONObject();

    private j put(String operation, String name, Object value) {
        try {
            JSONObject properties = mOperations.optJSONObject(operation);
            if (properties == null) {
                properties = new JSONObject();
                mOperations.put(operation, properties);
            }
            properties.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** set(name, value) */
    public j a(String name, String value) { return put("$set", name, value); }
    public j b(String name, int value) { return put("$set", name, value); }
    public j b(String name, float value) { return put("$set", name, value); }

    /** setOnce(name, value) */
    public j b(String name, String value) { return put("$setOnce", name, value); }
    public j c(String name, int value) { return put("$setOnce", name, value); }
    public j c(String name, float value) { return put("$setOnce", name, value); }

    /** add(name, value) */
    public j a(String name, int value) { return put("$add", name, value); }
    public j a(String name, float value) { return put("$add", name, value); }

    /** unset(name) */
    public j a(String name) { return put("$unset", name, "-"); }

    @Override
    public String toString() {
        return mOperations.toString();
    }
}
