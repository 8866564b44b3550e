package install.util;

/**
 * Holds an int in ExValue, starting at zero. Its text is the number.
 */
public final class ExInt extends ExValue {

    public ExInt() {

        super(0L);
    }

    public ExInt(int v) {

        super(v);
    }

    public final int getValue() {

        return (int)super.getLongValue();
    }

    @Override
    public final String toString() {

        return String.valueOf(getValue());
    }
}
