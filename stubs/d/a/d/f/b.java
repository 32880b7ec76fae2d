package d.a.d.f;

/**
 * Stand-in for an event handler.
 */
public interface b<T> {
    void a(a<T> event);
}
