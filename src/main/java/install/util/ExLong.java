/*
 * ExValue subclass holding a long, starting at 0, accessed via getValue and setValue.
 */
package install.util;

public final class ExLong extends ExValue {

    public ExLong() {

        super(0L);
    }

    public final long getValue() {

        return super.getLongValue();
    }

    public final void setValue(long v) {

        super.setLongValue(v);
    }
}
