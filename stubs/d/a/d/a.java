package d.a.d;

/**
 * Stand-in for the event published when the data-collection default changes.
 */
public class a {

    public final boolean a;

    public a(boolean enabled) {
        this.a = enabled;
    }
}
