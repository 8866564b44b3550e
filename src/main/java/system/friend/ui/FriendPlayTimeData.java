/*
 * Stores the play time and status last seen for one friend id; FriendData.syncFriends compares and
 * updates it. read and write use the order id, playTime, state, and the no-argument constructor
 * leaves friendId null until read fills it.
 */
package system.friend.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;

public class FriendPlayTimeData {
	public SecureString friendId;
	public SecureInt playTime;
	public SecureInt state;

	public FriendPlayTimeData() {
		playTime = new SecureInt();
		state = new SecureInt();
	}

	public FriendPlayTimeData(String id, int time, int stateVal) {
		friendId = new SecureString(id);
		playTime = new SecureInt(time);
		state = new SecureInt(stateVal);
	}

	public final void read(InputStream in)
			throws IOException {
		friendId = new SecureString(StreamUtil.readString(in));
		playTime = new SecureInt(StreamUtil.readInt(in));
		state = new SecureInt(StreamUtil.readInt(in));
	}

	public final void write(OutputStream out)
			throws IOException {
		StreamUtil.writeString(out, SecureString.toPlain(friendId));
		StreamUtil.writeInt(out, playTime.get());
		StreamUtil.writeInt(out, state.get());
	}
}
