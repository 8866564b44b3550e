/*
 * Holds one friend entry, built either from a server line split on "|" or from the binary form
 * that write produces and read consumes. Values are kept in SecureInt and SecureString wrappers.
 * The text constructor forces the name to end with a "\b" character, and that suffix survives a
 * write and read round trip.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public class Friend {
	public SecureInt status = new SecureInt();
	public SecureInt playTime = new SecureInt();
	public SecureInt extraValue = new SecureInt();
	public SecureString friendId = null;
	public SecureString friendName = new SecureString("");

	/**
	 * Field initializers run first and are then replaced here, so a new Friend starts with status
	 * 1, playTime 0, extraValue 0 and a null friendId.
	 */
	public Friend() {
		status = new SecureInt(1);
		playTime = new SecureInt(0);
		extraValue = new SecureInt(0);
	}

	/**
	 * Expects "id|name|status|playTime|extra" with a URL-decoded name; missing fields keep the
	 * defaults (status 1, playTime 0, extra 0). A non-numeric field throws NumberFormatException.
	 */
	public Friend(String line) {
		this();
		String fields[] = StringUtil.splitTrimmed(line, "|");
		if (0 < fields.length) {
			friendId = new SecureString(fields[0]);
		}
		if (1 < fields.length) {
			friendName = new SecureString(URLDecoder.decode(fields[1]));
		}
		if (2 < fields.length) {
			status = new SecureInt(Integer.valueOf(fields[2]).intValue());
		}
		if (3 < fields.length) {
			playTime = new SecureInt(Integer.valueOf(fields[3]).intValue());
		}
		if (4 < fields.length) {
			extraValue = new SecureInt(Integer.valueOf(fields[4]).intValue());
		}
		// Appends the suffix only when it is missing: "abc" becomes "abc\b", a name already ending
		// in it is kept, and an absent name field gives just "\b".
		if (!friendName.endsWith("\b")) {
			friendName = new SecureString((new StringBuilder(String.valueOf(friendName.toString()))).append("\b").toString());
		}
	}

	public Friend(byte bytes[]) {
		// The bytes are decoded with the platform default charset before the text is parsed.
		this(new String(bytes));
	}

	/**
	 * Field order must match write: id, status, playTime, extra, name.
	 */
	public final void read(InputStream in)
			throws IOException {
		friendId = new SecureString(StreamUtil.readString(in));
		status = new SecureInt(StreamUtil.readInt(in));
		playTime = new SecureInt(StreamUtil.readInt(in));
		extraValue = new SecureInt(StreamUtil.readInt(in));
		friendName = new SecureString(StreamUtil.readString(in));
	}

	public final void write(OutputStream out)
			throws IOException {
		StreamUtil.writeString(out, SecureString.toPlain(friendId));
		StreamUtil.writeInt(out, status.get());
		StreamUtil.writeInt(out, playTime.get());
		StreamUtil.writeInt(out, extraValue.get());
		StreamUtil.writeString(out, SecureString.toPlain(friendName));
	}
}
