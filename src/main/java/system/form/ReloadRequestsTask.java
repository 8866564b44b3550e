package system.form;

import system.friend.ui.Friend;

/**
 * Screen 6 on the worker thread, back from a screen it opened: reloads the lists, then shows the
 * first request still pending, or closes when none is left.
 */
class ReloadRequestsTask implements Runnable {
	private final FriendForm form;

	ReloadRequestsTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			form.friendData.loadFriends();
			if (form.friendData.pendingFriends.size() == 0) {
				form.close();
			}
			else {
				form.selectedFriend = (Friend) form.friendData.pendingFriends.firstElement();
			}
		}
		catch (Exception e) {
			form.openForm(form.createMessageForm(null, null));
		}
		finally {
			form.worker = null;
		}
	}
}
