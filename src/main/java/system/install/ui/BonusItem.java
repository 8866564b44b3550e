/*
 * Decodes an encoded bonus string into fixed fields and lets the manager read and cap the payout
 * amount.
 */
package system.install.ui;

import ext.util.ExInt;
import ext.util.ExLong;
import ext.util.IntentUtil;

import java.io.ByteArrayInputStream;

import ralrarex.android.util.StreamUtil;

public class BonusItem {
    /**
     * Reads kind, amount, total, flags and slot in that fixed order from the decoded bytes. Any
     * decode or read failure propagates, which IbHelper reports as a bad response. The stream is
     * closed in finally either way.
     */
    public BonusItem( String bonusData ) throws Exception {
        ByteArrayInputStream in = null;
        try {
            in = new ByteArrayInputStream( IntentUtil.decode( bonusData ) );
            // get values in predefined order.
            this.kind = new ExInt( StreamUtil.readInt( in ) );
            this.amount = new ExInt( StreamUtil.readInt( in ) );
            this.total = new ExLong( StreamUtil.readLong( in ) );
            this.flags = new ExInt( StreamUtil.readInt( in ) );
            this.slot = new ExInt( StreamUtil.readInt( in ) );
        } finally {
            if ( in != null ) {
                in.close();
            }
        }
    }

    public final int getAmount() {
        return this.amount.getInt();
    }

    // constrains payout to a maximum amount. If the current amount is higher than the max, it is reduced.
    protected final void capAmount( final int max ) {
        // Only lowers the amount; e.g. amount 250 with max 100 becomes 100, while 60 stays 60.
        if ( this.amount.getInt() > max ) {
            this.amount.setInt( max );
        }
    }

    public final long getTotal() {
        return this.total.getLong();
    }

    public final int getSlot() {
        return this.slot.getInt();
    }

    private ExInt kind;
    private ExInt amount;
    private ExLong total;
    private ExInt flags;
    private ExInt slot;
}
