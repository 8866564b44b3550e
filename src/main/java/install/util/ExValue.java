package install.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * A long kept masked in memory (XORed with a per-instance key).
 */
public class ExValue {

    private final long key = ThreadLocalRandom.current().nextLong();
    private long masked;

    public ExValue(long v) {

        this.masked = v ^ this.key;
    }

    public final long getLongValue() {

        return this.masked ^ this.key;
    }

    public final void setLongValue(long v) {

        this.masked = v ^ this.key;
    }
}
