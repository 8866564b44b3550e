package system.form;

import ralrarex.android.util.SecureString;

/**
 * Screen 4 on the worker thread: sends the friend request and shows screen 5 in place of this
 * form.
 */
class RequestTask implements Runnable {
	private final FriendForm form;

	RequestTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			form.friendData.applyFriend(SecureString.toPlain(form.selectedFriend.friendId));
			FriendForm sent = new FriendForm(5);
			sent.selectedFriend = form.selectedFriend;
			form.openForm(sent);
			form.close();
		}
		catch (Exception e) {
			form.openForm(form.createMessageForm(null, null));
		}
		finally {
			form.worker = null;
		}
	}
}
