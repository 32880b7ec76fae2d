package d.a.e;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Stand-in under the obfuscated name of the JSON library: it hands each call on to Gson.
 */
public class e {

    private final Gson gson = new Gson();

    /** Parses the JSON into a value of the type. */
    public <T> T i(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** Writes the object as JSON. */
    public String q(Object src) {
        return gson.toJson(src);
    }
}
