package system.form;

import ralrarex.android.system.RalrarexBase;

import system.friend.ui.FriendData;

/**
 * Screen 1 on the worker thread: registers the new nickname, keeps it and saves, then closes.
 */
class RenameTask implements Runnable {
	protected final FriendForm form;

	RenameTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			FriendData.registerFriend(form.inputText, -1);
			form.friendData.setName(form.inputText);
			RalrarexBase.getInstance().save();
			done();
		}
		catch (Exception e) {
			form.openForm(form.createMessageForm(null, null));
		}
		finally {
			form.worker = null;
		}
	}

	/** After the name is kept: closes this screen. */
	void done() {
		form.close();
	}
}
