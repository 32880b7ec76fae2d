package d.a.d.f;

import java.util.concurrent.Executor;

/**
 * Stand-in for the components runtime's event subscriber, which the runtime hands to b_2.a.
 */
public interface d_2 {
    /** Subscribes the handler to events of the type, run on the executor. */
    <T> void a(Class<T> type, Executor executor, b<T> handler);
}
