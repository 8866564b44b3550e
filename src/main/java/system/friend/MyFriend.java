/*
 * Supplies the concrete friend settings on top of FriendData, plus a lazily created shared
 * instance. The constructor runs after the base constructor and replaces its texts and friend
 * limit, using Japanese or English text depending on Language.isJapanese. getInstance stores the
 * object in the inherited static field, so FriendData.getInstance returns null until it has run
 * once.
 */
package system.friend;

import java.util.Vector;

import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;

import main.AppData;

import system.KairoService;
import system.KairoText;
import system.friend.ui.Friend;
import system.friend.ui.FriendData;

public class MyFriend
		extends FriendData {
	protected MyFriend() {
		// Overrides the base limit of 5; applyFriend and approveFriend send this value as the max
		// parameter.
		maxFriends = 10;
		if (Language.isJapanese()) {
			requestTitle = mailTitle = KairoText.get("フレンド申請 創作♪パティシエ部");
			requestBody = KairoText.get("創作♪パティシエ部for Androidで\nフレンド申請したよ!\n承認してね。");
			// The download link is appended after the text lookup, so only the message part goes
			// through KairoText.get.
			inviteBody = KairoText.get("創作♪パティシエ部for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n") +
					"http://game.example/friend/?gm=91&dl=store";
		}
		else {
			requestTitle = mailTitle = KairoText.get("Friend Request (Bonbon Cakery)");
			requestBody = KairoText.get("I'd like to be friends in Bonbon Cakery for Android. Please approve my request!");
			inviteBody = KairoText.get("Try Bonbon Cakery for Android and search for the ID \"<0>\" to find me.<br><br>You can download the app here:<br>") +
					"http://game.example/friend/?gm=91&dl=store";
		}
		// These match the base values, so getRate is unchanged: a stored total of 800 gives 800 /
		// 40 = 20, exactly the cap.
		this.rateDivisor = 40;
		this.rateCap = 20;
		this.friendBonus = 7;
	}

	public static void prepare() {
		AppData.init();
	}

	/**
	 * The first call creates the object and later calls return the same one, cast back from the
	 * base-typed field.
	 */
	public static MyFriend getInstance() {
		if (instance == null) {
			instance = new MyFriend();
		}
		return (MyFriend) instance;
	}

	@Override
	public final void syncFriends() {
		super.syncFriends();
	}

	/**
	 * Parses every entry into temporary lists before touching the shared vectors, so a
	 * NumberFormatException from Friend leaves friends and pendingFriends as they were. An empty
	 * response also returns the old list unchanged, and entries whose status is neither 1 nor 3
	 * are dropped.
	 */
	@Override
	public final Vector loadFriends() {
		int k = 0;
		int i = 0;
		Vector friendList = new Vector();
		Vector pendingList = new Vector();

		byte res[] = KairoService.fetchBytes("friend/friend_get.php");
		if (res.length == 0) {
			return friends;
		}
		String flist[] = StringUtil.splitTrimmed(new String(res), ",");
		// status 1: pending request, status 3: accepted friend
		for (i = 0; i < flist.length; i++) {
			Friend friend = new Friend(flist[i]);
			if (friend.status.get() == 1) {
				pendingList.addElement(friend);
			}
			else if (friend.status.get() == 3) {
				friendList.addElement(friend);
			}
		}
		friends.removeAllElements();
		for (i = 0; i < friendList.size(); i++) {
			friends.addElement(friendList.elementAt(i));
		}
		pendingFriends.removeAllElements();
		for (k = 0; k < pendingList.size(); k++) {
			pendingFriends.addElement(pendingList.elementAt(k));
		}
		return friends;
	}

	/**
	 * Credits the tickets a friend bonus screen showed, once the user has confirmed it.
	 */
	public static void commit(int count) {
		AppData.getInstance().addTickets(count);
	}
}
