package system.install.ui;

// The result of an install bonus flow: a response code (IbHelper.RESULT_*) and a message.
public class IbResult {
    private final int response;
    private final String message;

    public IbResult( int response, String message ) {
        this.response = response;
        this.message = message;
    }

    public final int getResponse() {
        return this.response;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean isSuccess() {
        return this.response == IbHelper.RESULT_OK;
    }
}
