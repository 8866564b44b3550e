package system.form;

import ralrarex.android.util.SecureString;

/**
 * Screen 9 on the worker thread: removes the friend (the server has one endpoint for refusing
 * and removing), reloads the lists and closes.
 */
class DeleteTask implements Runnable {
	private final FriendForm form;

	DeleteTask(FriendForm form) {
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
