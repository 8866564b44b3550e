package system.form;

/**
 * Screen 0 on the worker thread: registers the nickname entered, keeps it as the own name and
 * saves, then shows in place of this form the screen FriendData opens for a registered user (the
 * list, or the request to the friend this form was opened for).
 */
class RegisterTask extends RenameTask {

	RegisterTask(FriendForm form) {
		super(form);
	}

	@Override
	void done() {
		form.openForm(form.friendData.createForm(form.selectedFriend));
		super.done();
	}
}
