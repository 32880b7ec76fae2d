package d.a.d.f;

/**
 * Stand-in for a published event and its payload.
 */
public class a<T> {

    private final T payload;

    public a(T payload) {
        this.payload = payload;
    }

    /** The event's payload. */
    public T a() {
        return payload;
    }
}
