package system.form;

import form.SubForm;

import system.KairoText;
import system.friend.ui.Friend;

/**
 * Screen 3 on the worker thread: looks up the ID entered and opens the request screen for the
 * user found, or says that no one has that ID.
 */
class SearchTask implements Runnable {
	private final FriendForm form;

	SearchTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			Friend friend = form.friendData.searchFriend(form.friendId);
			if (friend == null) {
				form.openForm(SubForm.message(KairoText.get("IDが見つかりませんでした")));
			}
			else {
				form.openForm(form.friendData.createForm(friend));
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
