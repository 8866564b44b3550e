package system.form;

import ralrarex.android.system.RalrarexBase;

import system.friend.ui.FriendData;

/**
 * Screen 0 on the worker thread: registers the nickname entered, keeps it as the own name and
 * saves, then shows in place of this form the screen FriendData opens for a registered user (the
 * list, or the request to the friend this form was opened for).
 */
class RegisterTask implements Runnable {
	private final FriendForm form;

	RegisterTask(FriendForm form) {
		this.form = form;
	}

	public void run() {
		try {
			FriendData.registerFriend(form.inputText, -1);
			form.friendData.setName(form.inputText);
			RalrarexBase.getInstance().save();
			form.openForm(form.friendData.createForm(form.selectedFriend));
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
