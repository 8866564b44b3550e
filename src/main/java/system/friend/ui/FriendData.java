/*
 * Keeps the user's friend state and talks to the friend endpoints of KairoService. loadFriends
 * fills friends and pendingFriends from the server. syncFriends compares them with
 * playTimeRecords, adds any play time friends gained to two counters in savedProperty, and saves
 * through RalrarexBase. save packs playTimeRecords and friendRecords into savedProperty's byte
 * arrays and load unpacks them, so both must keep the same layout. searchFriend, applyFriend,
 * approveFriend and refuseFriend throw a bare Exception unless isRegistered, which only checks for
 * a stored name.
 */
package system.friend.ui;

import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Vector;

import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.SecureProperty;
import ralrarex.android.util.SecureString;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

import system.KairoService;
import system.KairoText;
import system.form.FriendForm;

public abstract class FriendData {
	/**
	 * These are the templates for savedProperty: defaultInts has six entries and byteTable two
	 * rows. They match the slots used below: ints[1] minute counter, ints[3] and ints[4] gained
	 * play time, strings[0] name, byteArrays[0] play-time records, byteArrays[1] friend records.
	 */
	public static final SecureProperty emptyProperties[] = new SecureProperty[0];
	public static final int defaultInts[] = {
		0, 0, 0, 0, 0, 0
	};
	public static final long emptyLongs[] = new long[0];
	public static final String defaultStrings[] = {
		""
	};
	public static final byte byteTable[][] = new byte[2][0];
	/**
	 * Only a subclass sets this; MyFriend.getInstance fills it.
	 */
	protected static FriendData instance;
	public int maxFriends;
	public String requestTitle;
	public String requestBody;
	public String mailTitle;
	public String inviteBody;
	public int rateDivisor;
	public int rateCap;
	public int friendBonus;
	public Vector friends;
	public Vector pendingFriends;
	/**
	 * syncFriends appends an accepted friend here the first time it sees them, and save stores the
	 * list; entries stay when the friend later leaves.
	 */
	public Vector friendRecords;
	public boolean playBonusDeclined;
	public boolean friendBonusDeclined;
	public SecureInt lastResult;
	/**
	 * Holds one snapshot per friend id, with the play time and status last seen; syncFriends uses
	 * it to compute gains.
	 */
	private Vector playTimeRecords;
	private long lastTickTime;
	private long tickCount;
	public SecureProperty savedProperty;
	private boolean changed;
	private Friend randomFriend;

	protected FriendData() {
		maxFriends = 5;
		requestTitle = KairoText.get("フレンド申請 創作♪パティシエ部");
		requestBody = KairoText.get("創作♪パティシエ部for Androidで\nフレンド申請したよ!\n承認してね。");
		mailTitle = KairoText.get("フレンド申請 創作♪パティシエ部");
		inviteBody = (new StringBuilder(KairoText.get("創作♪パティシエ部for Androidをインストールして\nフレンドで\nID：「<0>」\nを探してね。\n\nDLはこっちだよ\n"))).append("http://game.example/friend/?gm=91&dl=store").toString();
		rateDivisor = 40;
		rateCap = 20;
		friendBonus = 7;
		friends = new Vector();
		pendingFriends = new Vector();
		friendRecords = new Vector();
		playBonusDeclined = false;
		friendBonusDeclined = false;
		lastResult = new SecureInt(-1);
		playTimeRecords = new Vector();
		lastTickTime = -1L;
		savedProperty = new SecureProperty(emptyProperties, defaultInts, emptyLongs, defaultStrings, byteTable);
	}

	/**
	 * A monsterId of -1 is sent as an empty m parameter.
	 */
	public static void registerFriend(String name, long monsterId) {
		KairoService.fetchBytes("friend/regist_friend.php" +
				KairoService.buildParam("name", name) +
				KairoService.buildParam("m", monsterId == -1L ? "" : String.valueOf(monsterId)));
	}

	public static void sendMail(String subject, String text) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.SEND");
		intent.setType("text/Gmail");
		intent.putExtra("android.intent.extra.SUBJECT", subject);
		intent.putExtra("android.intent.extra.TEXT", text);
		IApplication.getActivity().startActivity(intent);
	}

	public static FriendData getInstance() {
		return instance;
	}

	public static void initialize() {
	}

	/**
	 * Picks the form mode: when unregistered, mode 0 carrying the given friend, which may be null;
	 * when registered, mode 2 for null, otherwise mode 4 carrying the friend.
	 */
	public final FriendForm createForm(Friend friend) {
		if (!isRegistered()) {
			final FriendForm form = new FriendForm(0);
			form.selectedFriend = friend;
			return form;
		}
		if (friend == null) {
			return new FriendForm(2);
		}
		final FriendForm form = new FriendForm(4);
		form.selectedFriend = friend;
		return form;
	}

	public static boolean isValid(String name) {
		return isEncodable(name);
	}

	/**
	 * Returns false for null, empty or all-whitespace names and when URL encoding throws;
	 * otherwise true.
	 */
	private static boolean isEncodable(String name) {
		boolean encodable = false;
		if (name == null || name.length() == 0 || name.trim().length() == 0) {
			return encodable;
		}
		try {
			name = URLEncoder.encode(name, "UTF-8");
		}
		catch (Exception exception) {
			name = null;
		}
		if (name != null && name.length() != 0 && name.trim().length() != 0) {
			encodable =  true;
		}
		return encodable;
	}

	/**
	 * An empty response returns null; otherwise Friend's text constructor parses the bytes and can
	 * throw NumberFormatException.
	 */
	public final Friend searchFriend(String friendId)
			throws Exception {
		if (!isRegistered()) {
			throw new Exception();
		}
		byte res[] = KairoService.fetchBytes("friend/friend_search.php" +
				KairoService.buildParam("friendid", friendId.trim()));
		if (res.length == 0) {
			return null;
		}
		return new Friend(res);
	}

	public static byte[] emptyBytes()
			throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			return out.toByteArray();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
	}

	public static String getBaseInfo() {
		RalrarexBase base = RalrarexBase.getInstance();
		if (base == null) {
			return "";
		}
		return base.getToken();
	}

	/**
	 * Starts from a fresh template so that no slot from an earlier load survives. It then reads
	 * each list as a count followed by that many entries, the layout save writes. Friend records
	 * are only restored when the play-time block is non-empty. Afterwards ints[2] gets a copy of
	 * ints[4].
	 */
	public final void load(byte buffer[])
			throws IOException {
		savedProperty = new SecureProperty(emptyProperties, defaultInts, emptyLongs, defaultStrings, byteTable);
		savedProperty.load(buffer);
		if (savedProperty.byteArrays[0] != null && savedProperty.byteArrays[0].length != 0) {
			playTimeRecords.clear();
			ByteArrayInputStream in = new ByteArrayInputStream(savedProperty.byteArrays[0]);
			int listSize;
			if (in.available() > 0) {
				listSize = StreamUtil.readInt(in);
				for (int idx = 0; idx < listSize; idx++) {
					FriendPlayTimeData entry = new FriendPlayTimeData();
					entry.read(in);
					playTimeRecords.addElement(entry);
				}
			}
			in.close();
			friendRecords.clear();
			in = new ByteArrayInputStream(savedProperty.byteArrays[1]);
			if (in.available() > 0) {
				listSize = StreamUtil.readInt(in);
				for (int idx = 0; idx < listSize; idx++) {
					Friend entry = new Friend();
					entry.read(in);
					friendRecords.addElement(entry);
				}
			}
			in.close();
		}
		savedProperty.ints[2] = new SecureInt(savedProperty.ints[4]);
	}

	/**
	 * Sends maxFriends as max: 10 from MyFriend, 5 by default.
	 */
	public final void applyFriend(String friendId)
			throws Exception {
		if (!isRegistered()) {
			throw new Exception();
		}
		KairoService.fetchBytes("friend/friend_apply.php" +
				KairoService.buildParam("friendid", friendId) +
				KairoService.buildParam("max", String.valueOf(maxFriends)));
	}


	/**
	 * Does nothing when unregistered. It calls loadFriends first so the lists are current, then
	 * walks accepted and pending friends together. On any exception, changed is reset and the
	 * exception is rethrown before the save is reached.
	 */
	public void syncFriends() {
		if (isRegistered()) {
			try {
				changed = false;
				loadFriends();
				Vector allFriends = new Vector();
				for (int i = 0; i < friends.size(); i++) {
					allFriends.addElement(friends.elementAt(i));
				}
				for (int i = 0; i < pendingFriends.size(); i++) {
					allFriends.addElement(pendingFriends.elementAt(i));
				}

				// Sum of play time gained by friends since the last sync
				int gained = 0;
				for (int j = 0; j < allFriends.size(); j++) {
					Friend friend = (Friend) allFriends.elementAt(j);
					boolean foundRecord = false;
					for (int k = 0; k < playTimeRecords.size(); k++) {
						FriendPlayTimeData entry = (FriendPlayTimeData) playTimeRecords.elementAt(k);
						if (!friend.friendId.equalTo(entry.friendId)) {
							continue;
						}
						if (friend.status.get() == 3) {
							// Only gains count: with a stored 100 and a current 130, gained grows
							// by 30, while a drop to 90 adds nothing but still stores 90 as the
							// new snapshot.
							int delta = friend.playTime.get() - entry.playTime.get();
							if (delta > 0) {
								gained += delta;
							}
							entry.playTime = new SecureInt(friend.playTime);
						}
						// A pending friend with a record only has its state updated; its stored
						// play time stays as it was.
						entry.state = new SecureInt(friend.status);
						foundRecord = true;
						break;
					}

					// A new accepted friend adds their whole play time and is appended to
					// friendRecords. A new pending friend gets no record but still marks the data
					// changed.
					if (!foundRecord) {
						if (friend.status.get() == 3) {
							FriendPlayTimeData newEntry = new FriendPlayTimeData(SecureString.toPlain(friend.friendId),
									friend.playTime.get(), friend.status.get());
							playTimeRecords.addElement(newEntry);
							gained += friend.playTime.get();
							friendRecords.addElement(friend);
						}
						changed = true;
					}
				}
				// Both counters grow by the same gain; getRate reads ints[3], and load copies
				// ints[4] into ints[2].
				savedProperty.ints[3] = new SecureInt(savedProperty.ints[3].get() + gained);
				savedProperty.ints[4] = new SecureInt(gained + savedProperty.ints[4].get());

				// Records of friends no longer in the friend list are marked as removed
				for (int j = 0; j < playTimeRecords.size(); j++) {
					FriendPlayTimeData entry = (FriendPlayTimeData) playTimeRecords.elementAt(j);
					// Any friend seen in either list had its state overwritten above, so a record
					// still in state 3 here belongs to an accepted friend absent from friends.
					// Such records become -1 and are kept, not deleted.
					if (entry.state.get() == 3) {
						boolean foundInList = false;
						for (int k = 0; k < friends.size(); k++) {
							Friend friend = (Friend) friends.elementAt(k);
							if (!entry.friendId.equalTo(friend.friendId)) {
								continue;
							}
							foundInList = true;
							break;
						}
						if (!foundInList) {
							entry.state = new SecureInt(-1);
						}
					}
				}
				RalrarexBase.getInstance().save();
			}
			catch (Exception e) {
				changed = false;
				throw e;
			}
		}
	}

	public final void approveFriend(String friendId)
			throws Exception {
		if (!isRegistered()) {
			throw new Exception();
		}
		KairoService.fetchBytes("friend/friend_approve.php" +
				KairoService.buildParam("friendid=", friendId) +
				KairoService.buildParam("max", String.valueOf(maxFriends)));
	}

	/**
	 * Clears both lists before fetching, so an empty response or a failure leaves them empty; a
	 * failure is rethrown. Entries whose status is neither 1 nor 3 are dropped.
	 */
	public Vector loadFriends() {
		friends.removeAllElements();
		pendingFriends.removeAllElements();
		try {
			byte res[] = KairoService.fetchBytes("friend/friend_get.php");
			if (res.length == 0) {
				return friends;
			}
			String flist[] = StringUtil.splitTrimmed(new String(res), ",");

			// status 1: pending request, status 3: accepted friend
			for (int i = 0; i < flist.length; i++) {
				Friend friend = new Friend(flist[i]);
				if (friend.status.get() == 1) {
					pendingFriends.addElement(friend);
				}
				else if (friend.status.get() == 3) {
					friends.addElement(friend);
				}
			}
			return friends;
		}
		catch (Exception e) {
			friends.removeAllElements();
			pendingFriends.removeAllElements();
			throw e;
		}
	}

	public final void refuseFriend(String friendId)
			throws Exception {
		if (!isRegistered()) {
			throw new Exception();
		}
		KairoService.fetchBytes("friend/friend_refuse.php" +
				KairoService.buildParam("friendid=", friendId));
	}

	public final void setName(String name) {
		savedProperty.strings[0] = new SecureString(name);
	}

	/**
	 * Writes each list as an int count followed by its entries into byteArrays[0] and
	 * byteArrays[1], then serializes the whole property; load reads the same layout back.
	 */
	public final byte[] save()
			throws IOException {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			StreamUtil.writeInt(out, playTimeRecords.size());
			for (int i = 0; i < playTimeRecords.size(); i++) {
				((FriendPlayTimeData) playTimeRecords.elementAt(i)).write(out);
			}
			savedProperty.byteArrays[0] = out.toByteArray();
			out.close();
			out = new ByteArrayOutputStream();
			StreamUtil.writeInt(out, friendRecords.size());
			for (int i = 0; i < friendRecords.size(); i++) {
				((Friend) friendRecords.elementAt(i)).write(out);
			}
			savedProperty.byteArrays[1] = out.toByteArray();
			out.close();
		}
		finally {
			if (out != null) {
				out.close();
			}
		}
		return savedProperty.toByteArray();
	}

	public final void onResume() {
		clearFlags();
	}

	public final void onPause() {
		clearFlags();
	}

	/**
	 * Registration means a non-empty name in strings[0], set by setName or restored by load.
	 */
	public final boolean isRegistered() {
		return savedProperty.strings[0] != null && savedProperty.strings[0].length() > 0;
	}

	/**
	 * Returns ints[3] / rateDivisor, capped at rateCap, or 0 if either setting is 0. With 40 and
	 * 20, a total of 500 gives 12, and 1000 gives 25, which is capped to 20.
	 */
	public final int getRate() {
		if (rateCap == 0 || rateDivisor == 0) {
			return 0;
		}
		int rate = savedProperty.ints[3].get() / rateDivisor;
		return rate > rateCap ? rateCap : rate;
	}

	/**
	 * Any exception is swallowed and the result always replaces randomFriend, so a failed or empty
	 * lookup clears the previous friend.
	 */
	public final boolean findRandomFriend() {
		Friend friend = null;
		try {
			if (isRegistered()) {
				byte res[] = KairoService.fetchBytes("friend/friend_random.php");
				if (res.length != 0) {
					friend = new Friend(res);
				}
			}
		}
		catch (Exception e) {
		}
		randomFriend = friend;
		return randomFriend != null;
	}

	public final boolean hasRandomFriend() {
		return randomFriend != null;
	}

	public final Friend getRandomFriend() {
		return randomFriend;
	}

	public final void clearFlags() {
		playBonusDeclined = false;
		friendBonusDeclined = false;
	}

	public final FriendForm createEmptyForm() {
		return createForm(null);
	}

	// Counts seconds and adds one to the stored minute counter every 60 of them
	public final void tickPlayTime() {
		// Counts at most one tick per call, and only when more than 1000 ms have passed since the
		// last counted tick, so a call after a 5-second gap still adds just one. The first call
		// only records the start time.
		long currentTime = System.currentTimeMillis();
		if (lastTickTime == -1L) {
			tickCount = 0L;
			lastTickTime = currentTime;
		}
		if (currentTime - lastTickTime > 1000L) {
			tickCount++;
			lastTickTime = currentTime;
		}
		if (tickCount >= 60L) {
			savedProperty.ints[1] = new SecureInt(savedProperty.ints[1].get() + 1);
			tickCount = 0L;
		}
	}
}
