package system.form;

import ralrarex.android.util.SecureString;

/**
 * Screen 6 on the worker thread: accepts the request and opens screen 7 as the pending form, so
 * screen 6 reloads the requests once it is back on top.
 */
class AcceptTask implements Runnable {
	private final FriendForm form;

	AcceptTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			form.friendData.approveFriend(SecureString.toPlain(form.selectedFriend.friendId));
			FriendForm accepted = new FriendForm(7);
			accepted.selectedFriend = form.selectedFriend;
			form.pendingForm = accepted;
			form.openForm(accepted);
		}
		catch (Exception e) {
			form.openForm(form.createMessageForm(null, null));
		}
		finally {
			form.worker = null;
		}
	}
}
