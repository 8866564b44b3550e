/*
 * Reads values in order from one tab-separated line. Each read consumes tokens from a shared
 * position, so calls must follow the order in which the line was written.
 */
package install.util;

import ralrarex.android.util.StringUtil;

public class StringArrayStream {

    private String[] tokens;
    private int position;

    public StringArrayStream(String line) {

        this.tokens=StringUtil.split(line, "\t", false, false);
        this.position=0;
    }
    public final byte readByte() {

        // Parses as int and then narrows, so "200" yields -56; reading past the last token throws
        // ArrayIndexOutOfBoundsException.
        return (byte)Integer.parseInt(tokens[this.position++].trim());
    }
    public final int readInt() {

        return Integer.parseInt(tokens[this.position++].trim());
    }

    public final String[] readStringArray() {

        String[] strings=null;

        int num=readInt();
        if ( num<0 ) {
            // a negative count stands for a null array
        } else if ( num==0 ) {

            strings=new String[0];
        } else {
            strings=new String[num];
            // Element tokens are copied untrimmed, unlike the numeric reads.
            for ( int i=0; i<strings.length; i++ ) strings[i]=tokens[this.position++];
        }
        return strings;
    }
}
