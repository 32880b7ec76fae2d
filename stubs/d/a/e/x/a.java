package d.a.e.x;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Stand-in under the obfuscated name of the JSON library's type token: an anonymous subclass
 * {@code new a<List<X>>(){}} captures List&lt;X&gt;, which e() gives for e.i.
 */
public class a<T> {

    private final Type type;

    protected a() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /** The captured type. */
    public Type e() {
        return type;
    }
}
