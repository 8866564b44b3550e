package system.form;

import ralrarex.android.util.SecureString;

/**
 * Screen 8 on the worker thread: refuses the request, reloads the lists and closes.
 */
class RejectTask implements Runnable {
	private final FriendForm form;

	RejectTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			form.friendData.refuseFriend(SecureString.toPlain(form.selectedFriend.friendId));
			form.friendData.loadFriends();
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
