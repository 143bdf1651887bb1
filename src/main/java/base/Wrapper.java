package base;

/**
 * A value together with the kind of use it was wrapped for.
 */
public final class Wrapper {
    public final Object value;
    public final int kind;

    public Wrapper(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }
}
