package system.form;

/**
 * Screen 9 on the worker thread: removes the friend as RejectTask refuses a request (the server
 * has one endpoint for refusing and removing), reloads the lists and closes.
 */
class DeleteTask extends RejectTask {

	DeleteTask(FriendForm form) {
		super(form);
	}
}
