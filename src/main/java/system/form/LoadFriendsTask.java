package system.form;

/**
 * Screen 2 on the worker thread: loads the friend lists and credits the friends' play time.
 */
class LoadFriendsTask implements Runnable {
	private final FriendForm form;

	LoadFriendsTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			form.friendData.syncFriends();
		}
		catch (Exception e) {
			form.openForm(form.createMessageForm(null, null));
		}
		finally {
			form.worker = null;
		}
	}
}
